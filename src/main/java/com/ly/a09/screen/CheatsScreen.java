/*
 * Keeps two parallel vectors, rows and lines, that list() rebuilds whenever the chosen member or a
 * skill changes. touchDown maps a touch to a line by its 36-pixel slot and acts on the row at that
 * index. Found pages and levels live in Util's arrays, indexed by skill row and shared by every
 * member. A member's learned skills are its Magic list, and Util.setMagicData is called after each
 * change to it.
 */
package com.ly.a09.screen;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.milerix.android.framework.TextImage;
import com.ly.a09.levelanalytic.Magic;
import com.ly.a09.levelanalytic.XObject;
import com.ly.a09.pyy.Util;
import com.ly.a09.tool.Table;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;

import java.util.Vector;

/**
 * The martial-arts manuals (武学秘籍) over the big map, for the chosen party member: each skill it
 * can learn (owner column 24 of table a000000 is 0 or its number), with the pages found and its
 * level. A skill whose pages are all found is taken up (three at most) by touching it; touching a
 * skill already taken raises its level for 200 silver a level, up to 10. Closing saves.
 */
public class CheatsScreen extends Container {
	/**
	 * Only the first SKILLS rows of the skill table are scanned. The cost of a level is PRICE
	 * times that level, so going from level 2 to 3 costs 600.
	 */
	private static final int SKILLS = 52, MAX_LEVEL = 10, PRICE = 200;
	private Image back;
	/**
	 * rows[i] is the skill-table row shown on line i; both vectors keep the same order and size.
	 */
	private Vector<Integer> rows = new Vector<Integer>();
	private Vector<Image> lines = new Vector<Image>();
	/**
	 * Index into MartiaArsLegendView.role of the member shown; it starts at 0.
	 */
	private int select;

	public CheatsScreen() {
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4a000054) + ".png");
		for (int i = 0; i < MartiaArsLegendView.role.length; i++) {
			// A final copy, so each head button's listener keeps its own slot.
			final int r = i;
			if (MartiaArsLegendView.role[i] == null)
				continue;
			ImageButton head = new ImageButton("assets/png/" + Integer.toHexString(0x4a000057) + ".png");
			head.setPosition(40, 100 + i * 110);
			head.addOnTouchUPListener(new OnTouchUPListener() {
				@Override
				public void doTouchThreadAction() {
				}

				@Override
				public void doAction() {
					select = r;
					list();
				}
			});
			addContent(head);
		}
		ImageButton close = new ImageButton("assets/png/" + Integer.toHexString(0x200000d) + ".png");
		close.setPosition(714, 20);
		close.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				// Saves before the screen is removed.
				Util.savePackData();
				MartiaArsLegendView.removeScreen("cheatsscreen");
			}
		});
		addContent(close);
		list();
	}

	/**
	 * The member's Magic with that id (0x0A000000 plus the skill row), or null when not taken.
	 */
	private Magic taken(XObject role, int id) {
		Vector<Magic> m = role.getMagic();
		for (int i = 0; i < m.size(); i++) {
			if (m.elementAt(i).getIndex() == id)
				return m.elementAt(i);
		}
		return null;
	}

	/**
	 * A skill can be taken only when this count equals the length of its page array.
	 */
	private int pages(int row) {
		int n = 0;
		for (int j = 0; j < Util.allSkillPageData[row].length; j++) {
			if (Util.allSkillPageData[row][j])
				n++;
		}
		return n;
	}

	private void list() {
		// Old text images are disposed before rebuilding, so repeated calls do not pile them up.
		for (int i = 0; i < lines.size(); i++)
			lines.elementAt(i).dispose();
		lines.removeAllElements();
		rows.removeAllElements();
		XObject role = MartiaArsLegendView.role[select];
		// An empty slot leaves the list empty, so touches find no line.
		if (role == null)
			return;
		int t = Table.findData(Integer.toHexString(0x0A000000));
		for (int i = 0; i < SKILLS; i++) {
			int owner = Table.getData(t, i, 24);
			// Owner 0 means any member; otherwise it must equal the member's row plus one. For
			// example, a member with row 2 needs owner 3.
			if (owner != 0 && owner != (role.getIndex() & 0xFFFFFF) + 1)
				continue;
			rows.addElement(i);
			String s = Table.getString(t, i, 0) + "  " + pages(i) + "/" + Util.allSkillPageData[i].length + "  "
					+ Util.skillLevel[i] + "级" + (taken(role, 0x0A000000 + i) != null ? "  已修炼" : "");
			lines.addElement(TextImage.CreateTextImage(s, 22, TextImage.TEX_WHITE));
		}
	}

	@Override
	protected boolean touchDown(int x, int y) {
		XObject role = MartiaArsLegendView.role[select];
		for (int i = 0; role != null && i < rows.size(); i++) {
			// Each line is a 600 by 30 box at x 200, one every 36 pixels from y 100, matching
			// paint.
			if (!Util.isPointCollision(x, y, 200, 100 + i * 36, 600, 30))
				continue;
			int row = rows.elementAt(i);
			Magic m = taken(role, 0x0A000000 + row);
			if (m != null) {
				// The level check comes first, so a skill already at 10 is never charged.
				if (Util.skillLevel[row] < MAX_LEVEL && MartiaArsLegendView.addMoney(-PRICE * (Util.skillLevel[row] + 1))) {
					Util.skillLevel[row]++;
					m.setLevel(Util.skillLevel[row]);
					Util.setMagicData(role.getIndex() & 0xFFFFFF);
				}
			} else if (pages(row) == Util.allSkillPageData[row].length && role.getMagic().size() < 3) {
				Magic n = new Magic(0x0A000000 + row, true);
				n.setLevel(Util.skillLevel[row]);
				role.addMagic(n);
				Util.setMagicData(role.getIndex() & 0xFFFFFF);
			}
			// Rebuilt so that the level and taken marks shown follow the change.
			list();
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
		for (int i = 0; i < MartiaArsLegendView.role.length; i++) {
			if (MartiaArsLegendView.role[i] != null)
				MartiaArsLegendView.role[i].paintHard(g, 53, 113 + i * 110);
		}
		for (int i = 0; i < lines.size(); i++)
			g.drawImage(lines.elementAt(i), 200, 100 + i * 36);
	}

	@Override
	protected void free() {
		back.dispose();
		for (int i = 0; i < lines.size(); i++)
			lines.elementAt(i).dispose();
		lines.removeAllElements();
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
