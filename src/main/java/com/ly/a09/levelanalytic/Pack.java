package com.ly.a09.levelanalytic;

import com.ly.a09.pyy.Util;

/**
 * The inventory: 18 slots, empty ones null.
 */
public class Pack {
	public Goods[] pack = new Goods[18];

	/** Fills the slots again from the loaded save (Util.packIndex/packLevel, -1 = empty). */
	public void getPackGoods() {
		for (int i = 0; i < pack.length; i++) {
			pack[i] = null;
			if (Util.packIndex != null && i < Util.packIndex.length && Util.packIndex[i] != -1) {
				pack[i] = new Goods(Util.packIndex[i]);
				pack[i].setLevel(Util.packLevel[i]);
			}
		}
	}
}
