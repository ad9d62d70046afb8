package com.ly.a09.levelanalytic;

import com.milerix.android.framework.Graphics;
import com.ly.a09.tool.Table;

/**
 * An item of table 17000000 (id 0x17000000 + row): c0 name, c1 body slot (0 weapon, 1 inner,
 * 2 outer, 3 helmet), c2/c3 first attribute code and value, c4/c5 second attribute code and
 * value, c6 percent added to both values per level, c7 price, c8 icon png, c9 weapon sprite (row
 * of the sprite table, -1 none) drawn over its wearer, c12 quality 0-3.
 */
public class Goods {
	private int index;
	private int level;
	private int body;
	private int attribute1, value1, attribute2, value2, grow;
	private int price, icon;
	private SpriteX spx;

	public Goods(int index) {
		this.index = index;
		int t = Table.findData(Integer.toHexString((index >> 24) << 24));
		int row = index & 0xFFFFFF;
		body = Table.getData(t, row, 1);
		attribute1 = Table.getData(t, row, 2);
		value1 = Table.getData(t, row, 3);
		attribute2 = Table.getData(t, row, 4);
		value2 = Table.getData(t, row, 5);
		grow = Table.getData(t, row, 6);
		price = Table.getData(t, row, 7);
		icon = Table.getData(t, row, 8);
		SpriteX sprite = Effects.load(Table.getData(t, row, 9));
		if (sprite != null)
			spx = new SpriteX(sprite);
	}

	public int getIndex() {
		return index;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getBody() {
		return body;
	}

	public int getAttribute1() {
		return attribute1;
	}

	public int getValue1() {
		return value1 * (100 + grow * level) / 100;
	}

	public int getAttribute2() {
		return attribute2;
	}

	public int getValue2() {
		return value2 * (100 + grow * level) / 100;
	}

	/** Price in silver. */
	public int getPrice() {
		return price;
	}

	/** The icon's png path. */
	public String getIcon() {
		return "assets/png/" + Integer.toHexString(icon) + ".png";
	}

	/** Draws the weapon in the wearer's pose (action and frame) at its anchor. */
	public void paint(Graphics g, int action, int frame, int x, int y) {
		if (spx != null && action < spx.getActionCount()) {
			spx.setAction(action);
			spx.setFrame(frame);
			spx.setPosition(x, y);
			spx.paint(g);
		}
	}
}
