package com.ly.a09.levelanalytic;

import com.milerix.android.framework.Graphics;
import com.ly.a09.tool.Cache;
import com.ly.a09.tool.Table;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * An attack show, table of the id's top byte (e.g. 9000000): c0 the attacker's pose, c1 flying
 * sprite (row of the sprite table, -1 none) and c2 its action, c3 speed in px per tick (0 hits at
 * once), c4 range (0 one target, 1 area, 2 the whole side), c5 hit sprite (-1 none) and c6 its
 * action, c7 sound (ogg id, -1 none), c8 the hit sprite shows on the unit hit (1). The unit's or
 * skill's copy flies from its launch point to the target and hits it once: with the skill's
 * damage and status effect when it belongs to a skill, else with the damage set by setdamage.
 */
public class Effects {
	private int[] d;
	private int owner;
	private Magic magic;
	private SpriteX fly, hit;
	private boolean own;

	private float x, y;
	private XObject my, target;
	private boolean goalMy;
	private int damage, type, crit;
	private boolean over;

	public Effects(int index, int owner, Magic magic) {
		this.owner = owner;
		this.magic = magic;
		own = true;
		int t = Table.findData(Integer.toHexString((index >> 24) << 24));
		d = new int[9];
		for (int i = 0; i < d.length; i++)
			d[i] = Table.getData(t, index & 0xFFFFFF, i);
		fly = load(d[1]);
		hit = load(d[5]);
	}

	/** The shared sprite of a row of the sprite table (c0 png, c1 sprite), or null for -1. */
	static SpriteX load(int sprite) {
		if (sprite == -1)
			return null;
		int st = Table.findData(Integer.toHexString((sprite >> 24) << 24));
		return Cache.loadSprCach("sprite/" + Integer.toHexString(Table.getData(st, sprite & 0xFFFFFF, 1)) + ".sprite",
				"assets/png/" + Integer.toHexString(Table.getData(st, sprite & 0xFFFFFF, 0)) + ".png");
	}

	public Effects(Effects eff) {
		d = eff.d;
		owner = eff.owner;
		magic = eff.magic;
		hit = eff.hit;
		if (eff.fly != null) {
			fly = new SpriteX(eff.fly);
			fly.setAction(d[2]);
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setMy(XObject my, XObject target, boolean goalMy) {
		this.my = my;
		this.target = target;
		this.goalMy = goalMy;
	}

	public void setdamage(int damage, int type, int crit) {
		this.damage = damage;
		this.type = type;
		this.crit = crit;
	}

	public int getRoleAttack() {
		return d[0];
	}

	public int getAttackRange() {
		return d[4];
	}

	public SpriteX getUnderAttackSPX() {
		return hit;
	}

	public int getUnderAttackSpxAction() {
		return d[6];
	}

	public boolean effWithOBJ() {
		return d[8] == 1;
	}

	public void playSound() {
		if (d[7] != -1)
			MartiaArsLegendView.sound.playSound("ogg/" + Integer.toHexString(d[7]) + ".ogg", false, owner);
	}

	/** Flies one tick toward the target's body; on arrival hits it and is over. */
	public void update() {
		if (over)
			return;
		if (target == null || target.isDead()) {
			over = true;
			return;
		}
		float tx = target.getX(), ty = target.getY() - target.frame_height / 2;
		float dx = tx - x, dy = ty - y;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (d[3] > 0 && len > d[3]) {
			x += dx * d[3] / len;
			y += dy * d[3] / len;
			if (fly != null) {
				fly.setPosition((int) x, (int) y);
				fly.update();
			}
			return;
		}
		over = true;
		playSound();
		if (magic != null) {
			SpecialEffects spec = magic.getSPEC();
			if (spec != null) {
				if (spec.getType() == 5 || goalMy)
					my.addSPEC(spec);
				else
					target.addSPEC(spec);
			}
			if (magic.getDamageType() == 2)
				return;
			target.setUnderAttack(magic.getDamage(), magic.getDamageType(), my, magic.getCritRate());
		} else {
			target.setUnderAttack(damage, type, my, crit);
		}
		target.addUnderAttack(this);
	}

	public boolean isOver() {
		return over;
	}

	public void paint(Graphics g) {
		if (fly != null && !over) {
			fly.setPosition((int) x, (int) y);
			fly.paint(g);
		}
	}

	/** The unit's or skill's own show gives its sprites back to the cache; a copy has nothing to give. */
	public void free() {
		if (own) {
			if (fly != null)
				Cache.freeSprCach(fly, false);
			if (hit != null)
				Cache.freeSprCach(hit, false);
		}
		fly = hit = null;
	}
}
