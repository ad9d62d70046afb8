/*
 * Shows the shared bag array MartiaArsLegendView.pack.pack and the chosen member's equipment
 * through cached icon images. Every edit goes through touchDown, which changes the bag and the
 * member, then calls keep to copy the member's gear into Util.allRoleEquipmentData, then calls
 * icons to rebuild every image. The head buttons change select and also rebuild the icons. paint
 * reads only the caches, so any edit that skips icons leaves stale pictures.
 */
package com.ly.a09.screen;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.ly.a09.levelanalytic.Goods;
import com.ly.a09.levelanalytic.XObject;
import com.ly.a09.pyy.Util;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * The bag (行囊) over the big map: the party's members on the left (touch one to choose it), its
 * four equipment slots under them, the 18 bag slots on the right. Touching a bag item puts it on
 * the chosen member (what was in that slot goes into the bag); touching a worn item takes it off
 * into the bag. Closing saves.
 */
public class PackageScreen extends Container {
	/**
	 * Bag cells form a grid six wide from BAG_X, BAG_Y. Worn cells form a single row from EQ_X,
	 * EQ_Y. Both use a pitch of SLOT.
	 */
	private static final int SLOT = 70;
	private static final int BAG_X = 380, BAG_Y = 120, EQ_X = 40, EQ_Y = 300;
	private Image back;
	private Image slot;
	private Image[] bag = new Image[18];
	private Image[] worn = new Image[4];
	/**
	 * An index into MartiaArsLegendView.role that starts at 0, so the first member shows until a
	 * head is touched.
	 */
	private int select;

	public PackageScreen() {
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4a000050) + ".png");
		slot = Image.createImage("assets/png/" + Integer.toHexString(0x4a000055) + ".png");
		for (int i = 0; i < MartiaArsLegendView.role.length; i++) {
			// The listener needs a final copy of the loop index to remember which member it
			// chooses.
			final int r = i;
			if (MartiaArsLegendView.role[i] == null)
				continue;
			ImageButton head = new ImageButton("assets/png/" + Integer.toHexString(0x4a000057) + ".png");
			// Heads keep their role index in their position, so an empty role slot leaves a
			// 100-pixel gap.
			head.setPosition(EQ_X + i * 100, 120);
			head.addOnTouchUPListener(new OnTouchUPListener() {
				@Override
				public void doTouchThreadAction() {
				}

				@Override
				public void doAction() {
					select = r;
					icons();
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
				Util.savePackData();
				MartiaArsLegendView.removeScreen("packagescreen");
			}
		});
		addContent(close);
		icons();
	}

	private void icons() {
		// Old images are disposed first, so a slot that became empty draws nothing instead of its
		// previous icon.
		freeIcons();
		Goods[] pack = MartiaArsLegendView.pack.pack;
		// Reads pack[0] to pack[17], so the bag array needs at least 18 entries.
		for (int i = 0; i < bag.length; i++) {
			if (pack[i] != null)
				bag[i] = Image.createImage(pack[i].getIcon());
		}
		XObject role = MartiaArsLegendView.role[select];
		for (int i = 0; role != null && i < worn.length; i++) {
			if (role.getEquipment(i) != null)
				worn[i] = Image.createImage(role.getEquipment(i).getIcon());
		}
	}

	private void freeIcons() {
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] != null)
				bag[i].dispose();
			bag[i] = null;
		}
		for (int i = 0; i < worn.length; i++) {
			if (worn[i] != null)
				worn[i].dispose();
			worn[i] = null;
		}
	}

	/** Keeps the save's copy of the member's equipment in step. */
	private void keep(XObject role) {
		// The low 24 bits of the member's index pick its row in the save table; for example,
		// 0x08000003 gives row 3.
		int r = role.getIndex() & 0xFFFFFF;
		for (int i = 0; i < 4; i++) {
			Goods g = role.getEquipment(i);
			// An empty slot is saved as index 0 and level 0.
			Util.allRoleEquipmentData[r][i][0] = g == null ? 0 : g.getIndex();
			Util.allRoleEquipmentData[r][i][1] = g == null ? 0 : g.getLevel();
		}
	}

	private int freeBag() {
		Goods[] pack = MartiaArsLegendView.pack.pack;
		for (int i = 0; i < pack.length; i++) {
			if (pack[i] == null)
				return i;
		}
		// -1 means the bag is full.
		return -1;
	}

	@Override
	protected boolean touchDown(int x, int y) {
		XObject role = MartiaArsLegendView.role[select];
		if (role == null)
			return false;
		Goods[] pack = MartiaArsLegendView.pack.pack;
		for (int i = 0; i < pack.length; i++) {
			if (pack[i] != null && Util.isPointCollision(x, y, BAG_X + i % 6 * SLOT, BAG_Y + i / 6 * SLOT, SLOT - 6, SLOT - 6)) {
				Goods g = pack[i];
				// The bag item goes to the slot given by its getBody value, and whatever was there
				// takes its bag cell, so a swap needs no free cell. When that slot was empty, old
				// is null and the bag cell simply empties.
				Goods old = role.getEquipment(g.getBody());
				pack[i] = old;
				if (old != null)
					role.unEquipment(old);
				role.inEquipment(g);
				keep(role);
				icons();
				return true;
			}
		}
		for (int i = 0; i < worn.length; i++) {
			Goods g = role.getEquipment(i);
			// freeBag is called for every worn slot before the hit test. With a full bag no worn
			// item can come off, and the touch falls through to false.
			int k = freeBag();
			// Worn cell i is hit-tested at EQ_X + i * SLOT over a 64-pixel square; slot 2 spans x
			// 180 to 244 from y 300.
			if (g != null && k != -1 && Util.isPointCollision(x, y, EQ_X + i * SLOT, EQ_Y, SLOT - 6, SLOT - 6)) {
				role.unEquipment(g);
				pack[k] = g;
				keep(role);
				icons();
				return true;
			}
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
				MartiaArsLegendView.role[i].paintHard(g, EQ_X + i * 100 + 8, 128);
		}
		for (int i = 0; i < bag.length; i++) {
			g.drawImage(slot, BAG_X + i % 6 * SLOT, BAG_Y + i / 6 * SLOT);
			if (bag[i] != null)
				g.drawImage(bag[i], BAG_X + i % 6 * SLOT, BAG_Y + i / 6 * SLOT);
		}
		for (int i = 0; i < worn.length; i++) {
			g.drawImage(slot, EQ_X + i * SLOT, EQ_Y);
			if (worn[i] != null)
				g.drawImage(worn[i], EQ_X + i * SLOT, EQ_Y);
		}
	}

	@Override
	protected void free() {
		// freeIcons disposes and clears both caches; the head and close buttons are disposed by
		// the base class after free.
		freeIcons();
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
