package com.ly.a09.levelanalytic;

import com.ly.a09.tool.Table;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * A skill of table a000000 (id 0x0A000000 + row): c0 name, c1 passive (1), c2/c3/c4 a passive's
 * attribute code, value and value added per level, c5 cooling time in ticks, c6 needs a target
 * (1), c7 melee (1), c8 aims at the caster's side (1), c9 how a non-role picks its target (0 its
 * focus, 1 random, 3 nearest), c10 range (0 one, 1 area, 2 whole side), c11 preparing pose (-1
 * none) and c12 its time, c13 attack show, c14 hits without a flying effect (1), c15 damage type
 * (0 damage, 1 heal, 2 none), c16/c17 damage in percent of the caster's attack and percent added
 * per level, c18 status effect (-1 none), c19/c20 preparing and casting sounds (-1 none), c24
 * owner (0 every role, 6 none, else the 1-based role), c25 pages, c27 known from the start (1).
 */
public class Magic {
	private int index;
	private int[] d;
	private int level;
	private int cooling;
	private int coolingTime;
	private int delCoolingTime;
	private int coolTimeRate = 100;
	private int useFocus;
	private int damage, critRate;
	private Effects effects;
	private SpecialEffects spec;

	/** load: also load the skill's attack show and status effect. */
	public Magic(int index, boolean load) {
		this.index = index;
		int t = Table.findData(Integer.toHexString((index >> 24) << 24));
		d = new int[28];
		for (int i = 0; i < d.length; i++)
			d[i] = i == 0 ? 0 : Table.getData(t, index & 0xFFFFFF, i);
		coolingTime = d[5];
		useFocus = d[9];
		if (load) {
			effects = new Effects(d[13], index, this);
			if (d[18] != -1)
				spec = new SpecialEffects(d[18]);
		}
	}

	public int getIndex() {
		return index;
	}

	public int getOppositeIndex() {
		return index & 0xFFFFFF;
	}

	public int getUserIndex() {
		return d[24];
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isPassive() {
		return d[1] == 1;
	}

	public int getAttribute() {
		return d[2];
	}

	public int getValue() {
		return d[3] + d[4] * level;
	}

	/** Starts the cooling: the base time less the flat reduction, then scaled by the rate. */
	public void setCooling() {
		cooling = Math.max(0, coolingTime - delCoolingTime) * coolTimeRate / 100;
	}

	public void setCoolover() {
		cooling = 0;
	}

	public void update() {
		if (cooling > 0)
			cooling--;
	}

	public boolean canUse() {
		return cooling <= 0 && !isPassive();
	}

	public void setCoolingTime(int time) {
		coolingTime = time;
	}

	public void setdelCoolingTime(int time) {
		delCoolingTime = time;
	}

	public void setCoolTimeRate(int rate) {
		coolTimeRate = rate;
	}

	public boolean needSelectFocus() {
		return d[6] == 1;
	}

	public boolean needMelee() {
		return d[7] == 1;
	}

	public boolean getGoalFocusMy() {
		return d[8] == 1;
	}

	public int getUSEFocus() {
		return useFocus;
	}

	public void setUSEFocus(int useFocus) {
		this.useFocus = useFocus;
	}

	public int getAttackRange() {
		return d[10];
	}

	public boolean isHaveReadyAction() {
		return d[11] != -1;
	}

	public int getReadyAction() {
		return d[11];
	}

	public int getReadyTime() {
		return d[12];
	}

	public Effects getEffects() {
		return effects;
	}

	public boolean dontHaveAttackEffects() {
		return d[14] == 1;
	}

	/** Takes the caster's attack and crit rate as the cast starts. */
	public void setDamage(int attack, int crit) {
		damage = attack * (d[16] + d[17] * level) / 100;
		critRate = crit;
	}

	public int getDamage() {
		return damage;
	}

	public int getCritRate() {
		return critRate;
	}

	public int getDamageType() {
		return d[15];
	}

	public SpecialEffects getSPEC() {
		return spec;
	}

	public void playReadySound() {
		play(d[19]);
	}

	public void playMagicSound() {
		play(d[20]);
	}

	private void play(int id) {
		if (id != -1)
			MartiaArsLegendView.sound.playSound("ogg/" + Integer.toHexString(id) + ".ogg", false, 0);
	}

	public void free() {
		if (effects != null)
			effects.free();
		if (spec != null)
			spec.free();
	}
}
