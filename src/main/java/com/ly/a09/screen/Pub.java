/*
 * Draws eight hero cells in a four-by-two grid. Each cell's frame shows the hero's state: locked
 * until bought, in the party, or bought but out of it. touchDown finds the touched cell and, by
 * that state, buys the hero with gold (money2), removes it from the party, or adds it.
 * Util.buyRoleState and the party array MartiaArsLegendView.role are the shared state, and inRow
 * works out membership afresh at each call.
 */
package com.ly.a09.screen;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.milerix.android.framework.TextImage;
import com.ly.a09.pyy.Util;
import com.ly.a09.tool.Table;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * The manor (聚贤庄) over the big map: the eight heroes. A hero not yet won over is hired for the
 * gold of column 20 of the role table; a hired hero joins the party (at most three) or, touched
 * again, leaves it (at least one stays). Closing saves.
 */
public class Pub extends Container {
	private Image back;
	/**
	 * frame marks a bought hero outside the party, frameIn a hero in it, and frameLocked a hero
	 * not yet bought.
	 */
	private Image frame, frameIn, frameLocked;
	private Image[] names = new Image[8];
	private Image money;

	public Pub() {
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4a000053) + ".png");
		frame = Image.createImage("assets/png/" + Integer.toHexString(0x4a000057) + ".png");
		frameIn = Image.createImage("assets/png/" + Integer.toHexString(0x4a00005c) + ".png");
		frameLocked = Image.createImage("assets/png/" + Integer.toHexString(0x4a00005d) + ".png");
		for (int i = 0; i < names.length; i++)
			names[i] = TextImage.CreateTextImage(MartiaArsLegendView.allrole[i].getName(), 20, TextImage.TEX_WHITE);
		ImageButton close = new ImageButton("assets/png/" + Integer.toHexString(0x200000d) + ".png");
		close.setPosition(714, 20);
		close.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				Util.savePackData();
				MartiaArsLegendView.removeScreen("pub");
			}
		});
		addContent(close);
		money();
	}

	private void money() {
		if (money != null)
			money.dispose();
		// Only gold is shown; it is rebuilt after each purchase so the new total appears.
		money = TextImage.CreateTextImage("元宝 " + MartiaArsLegendView.money2, 24, TextImage.TEX_WHITE);
	}

	private boolean inRow(int i) {
		for (int r = 0; r < MartiaArsLegendView.role.length; r++) {
			// Membership is by identity: the party slot must hold the same object as allrole[i].
			if (MartiaArsLegendView.role[r] == MartiaArsLegendView.allrole[i])
				return true;
		}
		return false;
	}

	@Override
	protected boolean touchDown(int x, int y) {
		for (int i = 0; i < 8; i++) {
			// Cell i sits at column i % 4, row i / 4; i = 6 gives a 90-pixel square at x 440, y
			// 280.
			if (!Util.isPointCollision(x, y, 80 + i % 4 * 180, 120 + i / 4 * 160, 90, 90))
				continue;
			// The id handed to delRole and addRoleToRow is the table's base id plus the hero's
			// row.
			int id = 0x08000000 + i;
			if (!Util.buyRoleState[i]) {
				int t = Table.findData(Integer.toHexString(0x08000000));
				// The price comes from the hero's own row, column 20, and is read again at each
				// touch.
				int price = Table.getData(t, i, 20);
				if (MartiaArsLegendView.money2 >= price) {
					MartiaArsLegendView.money2 -= price;
					Util.buyRoleState[i] = true;
					money();
				}
			} else if (inRow(i)) {
				// Removal only happens while rowindex is above 1; otherwise the touch is
				// swallowed.
				if (MartiaArsLegendView.rowindex > 1)
					MartiaArsLegendView.delRole(id);
			} else if (MartiaArsLegendView.rowindex < MartiaArsLegendView.ROW_MAX) {
				MartiaArsLegendView.addRoleToRow(id);
				MartiaArsLegendView.allrole[i].getRoleData();
			}
			// Any touch inside a cell is consumed, even when nothing changes, as when gold is
			// short of the price.
			return true;
		}
		return false;
	}

	@Override
	protected void update() {
	}

	@Override
	protected void paint(Graphics g) {
		g.drawImage(back, 0, 0);
		for (int i = 0; i < 8; i++) {
			int x = 80 + i % 4 * 180, y = 120 + i / 4 * 160;
			// Not bought is tested first, so a locked hero never shows the in-party frame.
			g.drawImage(!Util.buyRoleState[i] ? frameLocked : inRow(i) ? frameIn : frame, x, y);
			MartiaArsLegendView.allrole[i].paintHard(g, x + 13, y + 13);
			g.drawImage(names[i], x, y + 100);
		}
		g.drawImage(money, 40, 40);
	}

	@Override
	protected void free() {
		back.dispose();
		frame.dispose();
		frameIn.dispose();
		frameLocked.dispose();
		for (int i = 0; i < names.length; i++)
			names[i].dispose();
		money.dispose();
	}

	@Override
	protected boolean touchMove(int x, int y) {
		return false;
	}

	@Override
	protected boolean touchUp(int x, int y) {
		return false;
	}

	@Override
	protected boolean keyDown(int keyCode) {
		return false;
	}

	@Override
	protected boolean keyUp(int keyCode) {
		return false;
	}
}
