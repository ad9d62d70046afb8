/*
 * Runs a nine-cell shop grid, three by three from (X, Y) with a pitch of SLOT. The constructor
 * picks the offer, wires the refresh and close buttons, and builds the icons. touchDown maps a
 * touch to a cell, puts the goods in the first empty bag slot once the price is paid, and clears
 * that cell's row in Util.canBuyGoodsData. paint draws only the cached images, so icons must run
 * after any change to goods or money.
 */
package com.ly.a09.screen;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.milerix.android.framework.TextImage;
import com.ly.a09.levelanalytic.Goods;
import com.ly.a09.pyy.Util;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * The inn's shop (客栈) over the big map: the nine goods on offer (the first offer on a new game),
 * bought with silver into a free bag slot by touching them; "refresh" draws a new offer for the
 * party's level. Closing saves.
 */
public class GroceryStore extends Container {
	/**
	 * Touch areas are SLOT - 10 square, so the 10-pixel gap between cells catches nothing.
	 */
	private static final int SLOT = 90, X = 200, Y = 120;
	private Image back;
	private Image slot;
	private Goods[] goods;
	private Image[] icons = new Image[9];
	private Image money;

	public GroceryStore() {
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4a000051) + ".png");
		slot = Image.createImage("assets/png/" + Integer.toHexString(0x4a000055) + ".png");
		// If every row's first column is zero, or there are no rows, this counts as a fresh game
		// and the first-time offer is used.
		boolean empty = true;
		for (int i = 0; i < Util.canBuyGoodsData.length; i++) {
			if (Util.canBuyGoodsData[i][0] != 0)
				empty = false;
		}
		goods = empty ? Util.getFirstBuyEquipment() : Util.getBuyEquipment();
		ImageButton refresh = new ImageButton("assets/png/" + Integer.toHexString(0x4a000056) + ".png");
		refresh.setPosition(600, 400);
		refresh.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				Goods[] g = Util.refreshBuyEquipment();
				// The new offer replaces the current one only if it has at least one item. An
				// all-null result keeps the old goods, though the icons are rebuilt anyway.
				for (int i = 0; i < g.length; i++) {
					if (g[i] != null) {
						goods = g;
						break;
					}
				}
				icons();
			}
		});
		addContent(refresh);
		ImageButton close = new ImageButton("assets/png/" + Integer.toHexString(0x200000d) + ".png");
		close.setPosition(714, 20);
		close.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				Util.savePackData();
				MartiaArsLegendView.removeScreen("grocerystore");
			}
		});
		addContent(close);
		icons();
	}

	private void icons() {
		for (int i = 0; i < icons.length; i++) {
			if (icons[i] != null)
				icons[i].dispose();
			// Reads goods[0] to goods[8], so the offer array needs at least nine entries.
			icons[i] = goods[i] == null ? null : Image.createImage(goods[i].getIcon());
		}
		if (money != null)
			money.dispose();
		// The purse text is rebuilt here too, so a purchase updates both the emptied cell and the
		// silver shown.
		money = TextImage.CreateTextImage("银两 " + MartiaArsLegendView.money, 24, TextImage.TEX_WHITE);
	}

	@Override
	protected boolean touchDown(int x, int y) {
		Goods[] pack = MartiaArsLegendView.pack.pack;
		for (int i = 0; i < goods.length; i++) {
			// Cell i is at column i % 3, row i / 3. For example, i = 5 is tested at x 380, y 210
			// over an 80-pixel square.
			if (goods[i] == null || !Util.isPointCollision(x, y, X + i % 3 * SLOT, Y + i / 3 * SLOT, SLOT - 10, SLOT - 10))
				continue;
			for (int k = 0; k < pack.length; k++) {
				if (pack[k] == null) {
					// Passing the negated price to addMoney is the payment. When it returns false
					// nothing moves, but the touch still counts as handled.
					if (MartiaArsLegendView.addMoney(-goods[i].getPrice())) {
						pack[k] = goods[i];
						goods[i] = null;
						// Zeroing the row keeps the saved offer in step with the emptied cell.
						// Once every row is zero, the next opening treats the shop as fresh.
						Util.canBuyGoodsData[i][0] = 0;
						Util.canBuyGoodsData[i][1] = 0;
						icons();
					}
					return true;
				}
			}
			// A full bag still consumes the touch, without a purchase.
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
		for (int i = 0; i < icons.length; i++) {
			g.drawImage(slot, X + i % 3 * SLOT, Y + i / 3 * SLOT);
			if (icons[i] != null)
				g.drawImage(icons[i], X + i % 3 * SLOT, Y + i / 3 * SLOT);
		}
		g.drawImage(money, 40, 40);
	}

	@Override
	protected void free() {
		for (int i = 0; i < icons.length; i++) {
			if (icons[i] != null)
				icons[i].dispose();
		}
		money.dispose();
		back.dispose();
		slot.dispose();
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
