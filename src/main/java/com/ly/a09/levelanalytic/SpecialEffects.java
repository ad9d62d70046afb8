package com.ly.a09.levelanalytic;

import com.milerix.android.framework.Graphics;
import com.ly.a09.tool.Cache;
import com.ly.a09.tool.Table;

/**
 * A status effect of a skill, table 19000000 (id 0x19000000 + row): c0 type (0 stun, 1 silence,
 * 2 fear, 5 on the caster, 6 invincible, 7 coma, 9/10 retarget, 11 attribute every c13 ticks),
 * c1 duration in ticks, c2/c3/c4 attribute code, value and sign (1 add), c5/c6/c7 the second
 * attribute, c8 for the caster's side (1), c9 shows the unit's alternate image (1), c10 drawn at
 * mid-body (0) or at the feet (1), c11 sprite (row of the sprite table, -1 none) and c12 its
 * action, c13 tick interval of type 11, c14 undone on expiry (1), c15 lasts one pass of its
 * animation (1).
 */
public class SpecialEffects {
	private int index;
	private int[] d;
	private int time;
	private int tick;
	private SpriteX spx;
	private boolean own;

	public SpecialEffects(int index) {
		own = true;
		this.index = index;
		int t = Table.findData(Integer.toHexString((index >> 24) << 24));
		d = new int[16];
		for (int i = 0; i < d.length; i++)
			d[i] = Table.getData(t, index & 0xFFFFFF, i);
		spx = Effects.load(d[11]);
		time = d[1];
	}

	public SpecialEffects(SpecialEffects spec) {
		index = spec.index;
		d = spec.d;
		time = d[1];
		if (spec.spx != null) {
			spx = new SpriteX(spec.spx);
			spx.setAction(d[12]);
			spx.setCycle(d[15] != 1);
		}
	}

	public int getIndex() {
		return index;
	}

	public int getType() {
		return d[0];
	}

	public int getContinuedTime() {
		return d[1];
	}

	public int getAttType() {
		return d[2];
	}

	public int getAtt() {
		return d[3];
	}

	public boolean add() {
		return d[4] == 1;
	}

	public int getAttType1() {
		return d[5];
	}

	public int getAtt1() {
		return d[6];
	}

	public boolean add1() {
		return d[7] == 1;
	}

	public boolean getGoalFocusMy() {
		return d[8] == 1;
	}

	public boolean isChangePic() {
		return d[9] == 1;
	}

	public int getRelationship() {
		return d[10];
	}

	public boolean reset() {
		return d[14] == 1;
	}

	public boolean getActionOver() {
		return d[15] == 1;
	}

	/** Type 11: true once every c13 ticks. */
	public boolean canUpSPEC() {
		if (d[13] <= 0)
			return false;
		tick++;
		if (tick >= d[13]) {
			tick = 0;
			return true;
		}
		return false;
	}

	public void update() {
		if (time > 0)
			time--;
		if (spx != null)
			spx.update();
	}

	public void reSetTime() {
		time = d[1];
	}

	/** Expired: its time is up, or its one pass of animation is over. */
	public boolean isCanFree() {
		if (getActionOver())
			return spx == null || spx.Endcycle;
		return time <= 0;
	}

	public void setPosition(int x, int y) {
		if (spx != null)
			spx.setPosition(x, y);
	}

	public void paint(Graphics g) {
		if (spx != null)
			spx.paint(g);
	}

	/** The skill's own effect gives its sprite back to the cache; a unit's copy just drops it. */
	public void free() {
		if (spx != null && own)
			Cache.freeSprCach(spx, false);
		spx = null;
	}
}
