package com.ly.a09.screen;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.milerix.android.framework.LSystem;
import com.milerix.android.framework.TextImage;
import com.ly.a09.levelanalytic.Effects;
import com.ly.a09.levelanalytic.XObject;
import com.ly.a09.pyy.Util;
import com.ly.a09.script.Script;
import com.ly.a09.tool.SL;
import com.ly.a09.tool.Table;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;

import java.util.Vector;

/**
 * The fight level. Stage row of table c000000 (id 0xC000000 + row): c0 name, c1 region, c2 slot
 * in the region, c3 stage key of the saved flags, c4 map png, c5 fight script (csc id, -1 none),
 * c6 music (ogg id), c7 money and c8 exp for clearing it, c9 always open, c10 the words the
 * party's leader says as it begins (row of the message table 1a000000, -1 none), c15 boss stage. The
 * level loads when the screen first runs: the party on the left, the fight script brings the
 * enemies (command 142). It is won when no enemy and no script is left, lost when the whole party
 * is down. Touching a party member casts its first cooled skill.
 */
public class CheckPoint extends Container {
	public static boolean hero;
	public static int smallmax;
	private static final int MAP_Y = 180;
	private static final int OVER_TIME = 45;
	private static Vector<Effects> effects = new Vector<Effects>();

	public Vector<XObject> xobjVec = new Vector<XObject>();
	/** 0 fighting, 1 won, 2 lost */
	public int state;
	public XObject lightningobj;
	/** The map; set while a level is loaded. */
	public Image back;

	private int levelIndex = 0xC000000;
	private boolean teaching;
	private boolean loaded;
	private int overTime;
	private Image nameImage;
	private Image mapNameImage;

	public static void addEffets(Effects eff) {
		effects.addElement(eff);
	}

	public static int getMapY() {
		return MAP_Y;
	}

	public void setLevelIndex(int index) {
		levelIndex = index;
	}

	public void setTeachingModel(boolean teaching) {
		this.teaching = teaching;
	}

	private int table() {
		return Table.findData(Integer.toHexString((levelIndex >> 24) << 24));
	}

	private int data(int col) {
		return Table.getData(table(), levelIndex & 0xFFFFFF, col);
	}

	private void load() {
		loaded = true;
		state = 0;
		overTime = 0;
		setName(Table.getString(table(), levelIndex & 0xFFFFFF, 0));
		back = Image.createImage("assets/png/" + Integer.toHexString(data(4)) + ".png");
		MartiaArsLegendView.setMusic(data(6));
		for (int i = 0; i < MartiaArsLegendView.role.length; i++) {
			XObject r = MartiaArsLegendView.role[i];
			if (r != null) {
				r.reSetRole();
				// A walk left over from the last stage's victory would keep it from fighting.
				r.resetMove();
				r.delFocus();
				r.setBasicAttribute(XObject.BASIC_ID, r.getIndex());
				r.setPosition(200 - 50 * i, 260 + 70 * i);
				r.setCanSelect(true);
				xobjVec.addElement(r);
			}
		}
		ImageButton pause = new ImageButton("assets/png/" + Integer.toHexString(0x200001a) + ".png");
		pause.setPosition(778, 13);
		pause.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				setPause(true);
				MartiaArsLegendView.addScreen("pause", new PauseMenu());
			}
		});
		addContent(pause);
		if (data(5) != -1)
			MartiaArsLegendView.addFightScript(data(5), -1, null);
		if (data(10) != -1 && MartiaArsLegendView.role[0] != null) {
			XObject r = MartiaArsLegendView.role[0];
			int m = Table.findData(Integer.toHexString(0x1a000000));
			int roles = Table.findData(Integer.toHexString((r.getIndex() >> 24) << 24));
			MartiaArsLegendView.addSay(Table.getString(m, data(10), 0), r.getName(), Table.getData(roles, r.getIndex() & 0xFFFFFF, 19));
		}
		if (teaching) {
			int m = Table.findData(Integer.toHexString(0x1a000000));
			MartiaArsLegendView.addSay(Table.getString(m, 18, 0), null, -1);
		}
	}

	/** Leaving the level: whatever it loaded goes, and it loads again when shown next. */
	@Override
	protected void free() {
		MartiaArsLegendView.scriptVec.removeAllElements();
		// Words still shown belong to the stage and go with it.
		if (MartiaArsLegendView.say != null) {
			MartiaArsLegendView.say.free();
			MartiaArsLegendView.say = null;
		}
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			if (!o.getLasting())
				o.freeSpx();
		}
		xobjVec.removeAllElements();
		for (int i = 0; i < effects.size(); i++)
			effects.elementAt(i).free();
		effects.removeAllElements();
		lightningobj = null;
		if (back != null) {
			back.dispose();
			back = null;
		}
		if (nameImage != null) {
			nameImage.dispose();
			nameImage = null;
		}
		if (mapNameImage != null) {
			mapNameImage.dispose();
			mapNameImage = null;
		}
		loaded = false;
	}

	@Override
	protected void update() {
		if (!loaded)
			load();
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			o.Move();
			o.runAI();
		}
		for (int i = xobjVec.size() - 1; i >= 0; i--) {
			XObject o = xobjVec.elementAt(i);
			if (o.isCanFree() && !o.getIsRole()) {
				o.freeSpx();
				xobjVec.removeElementAt(i);
			}
		}
		if (lightningobj != null && lightningobj.getState() != 99)
			lightningobj = null;
		for (int i = effects.size() - 1; i >= 0; i--) {
			Effects e = effects.elementAt(i);
			e.update();
			if (e.isOver()) {
				e.free();
				effects.removeElementAt(i);
			}
		}
		if (state != 1)
			create();
		if (state != 0 && ++overTime == OVER_TIME) {
			if (state == 1) {
				Util.savePackData();
				MartiaArsLegendView.changeScreen(new BigMap(0x16000000));
			} else {
				// The fight waits under the game-over screen; a revive unpauses it.
				setPause(true);
				MartiaArsLegendView.addScreen("gameover", new GameOverScreen());
			}
		}
	}

	/**
	 * Looks again whether the fight is over, after the script changed its variables; a lost fight
	 * goes on when the party stands again (revived).
	 */
	public void create() {
		if (state == 1 || !loaded)
			return;
		boolean party = false, enemy = false;
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			if (o.isDead())
				continue;
			if (o.getIsRole())
				party = true;
			else
				enemy = true;
		}
		if (!party) {
			state = 2;
		} else if (state == 2) {
			state = 0;
			overTime = 0;
		} else if (!enemy && MartiaArsLegendView.allScriptOver()) {
			state = 1;
			win();
		}
	}

	/** Rewards, the saved flags of the cleared stage, and the next stage opened. */
	private void win() {
		MartiaArsLegendView.addMoney(data(7));
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			if (o.getIsRole() && !o.isDead()) {
				o.addExp(data(8));
				o.setWinPos(700 - 50 * i, 260 + 70 * i);
			}
		}
		SL.writeBoolean("complete" + data(3), true);
		if (hero)
			SL.writeBoolean("hero" + data(3), true);
		int t = table();
		int region = data(1);
		int next = -1;
		for (int j = 0; j < Table.getDateLength(t); j++) {
			if (Table.getData(t, j, 1) == region && Table.getData(t, j, 2) == data(2) + 1)
				next = j;
		}
		if (next == -1) {
			for (int j = 0; j < Table.getDateLength(t); j++) {
				if (Table.getData(t, j, 1) == region + 1 && Table.getData(t, j, 2) == 0) {
					next = j;
					SL.writeBoolean("biglevel" + (region + 1), true);
				}
			}
		}
		if (next != -1)
			SL.writeBoolean("open" + Table.getData(t, next, 3), true);
	}

	@Override
	protected void paint(Graphics g) {
		if (!loaded)
			return;
		g.drawImage(back, 0, 0);
		Vector<XObject> order = new Vector<XObject>(xobjVec);
		for (int i = 1; i < order.size(); i++) {
			for (int j = i; j > 0 && order.elementAt(j - 1).getY() > order.elementAt(j).getY(); j--) {
				XObject o = order.elementAt(j);
				order.setElementAt(order.elementAt(j - 1), j);
				order.setElementAt(o, j - 1);
			}
		}
		for (int i = 0; i < order.size(); i++)
			order.elementAt(i).paint(g);
		for (int i = 0; i < effects.size(); i++)
			effects.elementAt(i).paint(g);
		if (nameImage != null)
			g.drawImage(nameImage, 427 - nameImage.getWidth() / 2, 10);
		if (mapNameImage != null)
			g.drawImage(mapNameImage, 427 - mapNameImage.getWidth() / 2, 40);
	}

	/** Plays the stage again from its start. */
	public void setRestart() {
		MartiaArsLegendView.removeAllScreen();
		releaseRes();
		setPause(false);
	}

	/** From the pause menu: 0 plays the stage again, 1 goes back to the map. */
	public void setflee(int flee) {
		if (flee == 0) {
			setRestart();
		} else {
			MartiaArsLegendView.removeAllScreen();
			MartiaArsLegendView.changeScreen(new BigMap(0x16000000));
		}
	}

	private XObject find(int id) {
		for (int i = 0; i < xobjVec.size(); i++) {
			if (xobjVec.elementAt(i).getId() == id)
				return xobjVec.elementAt(i);
		}
		return null;
	}

	private XObject byUniq(int uniq) {
		for (int i = 0; i < xobjVec.size(); i++) {
			if (xobjVec.elementAt(i).getUniquenessID() == uniq)
				return xobjVec.elementAt(i);
		}
		return null;
	}

	/** pos is y * 1000 + x. */
	public void setObjPos(int id, int pos) {
		XObject o = find(id);
		if (o != null)
			o.setPosition(pos % 1000, pos / 1000);
	}

	public void setObjAction(int id, int action) {
		XObject o = find(id);
		if (o != null)
			o.setAction(action);
	}

	public void setObjPosRel(int id, int x, int y) {
		XObject o = find(id);
		if (o != null)
			o.setPositionRel(x, y);
	}

	public void setObjSpeed(int id, int speed, int dir) {
		XObject o = find(id);
		if (o != null)
			o.setSpeed(speed, dir);
	}

	public int getObjBasicAttrib(int id, int attr) {
		XObject o = find(id);
		return o == null ? -1 : o.getBasicAttribute(attr);
	}

	public void setObjBasicAttrib(int id, int attr, int value) {
		XObject o = find(id);
		if (o != null)
			o.setBasicAttribute(attr, value);
	}

	/**
	 * The id of the first live unit other than the script's own that stands in the box (x, y, w,
	 * h), which becomes the script's collided unit (-2); -1 if none.
	 */
	public int isCollisionObj(int x, int y, int w, int h, Script sc) {
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			if (o != sc.obj && !o.isDead() && Util.isPointCollision(o.getX(), o.getY(), x, y, w, h)) {
				sc.collides = o;
				return o.getId();
			}
		}
		return -1;
	}

	public void setMapName(String name) {
		if (mapNameImage != null)
			mapNameImage.dispose();
		mapNameImage = TextImage.CreateTextImage(name, 22, TextImage.TEX_WHITE);
	}

	public void setName(String name) {
		if (nameImage != null)
			nameImage.dispose();
		nameImage = TextImage.CreateTextImage(name, 26, TextImage.TEX_WHITE);
	}

	public void delNpc(int id) {
		XObject o = find(id);
		if (o != null && !o.getIsRole()) {
			xobjVec.removeElement(o);
			o.freeSpx();
		}
	}

	/** where: 0 at the right edge, 1 at the left edge, else at that x; anywhere in the band. */
	public void addEnemy(int where, int enemyId) {
		XObject o = new XObject(enemyId, false, true);
		o.setBasicAttribute(XObject.BASIC_ID, enemyId);
		int x = where == 0 ? 794 : where == 1 ? 60 : where;
		o.setPosition(x, MAP_Y + 20 + Math.abs(LSystem.rand.nextInt() % (460 - MAP_Y - 20)));
		xobjVec.addElement(o);
	}

	private Vector<XObject> side(int uniq, boolean mySide) {
		XObject me = byUniq(uniq);
		Vector<XObject> v = new Vector<XObject>();
		if (me == null)
			return v;
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			if ((o.getIsRole() == me.getIsRole()) == mySide && !o.isDead() && o.isCanSelect())
				v.addElement(o);
		}
		return v;
	}

	public XObject getRandFocus(int uniq, boolean mySide) {
		Vector<XObject> v = side(uniq, mySide);
		return v.isEmpty() ? null : v.elementAt(Math.abs(LSystem.rand.nextInt() % v.size()));
	}

	public XObject getFastFocus(int uniq, boolean mySide) {
		XObject me = byUniq(uniq);
		XObject best = null;
		Vector<XObject> v = side(uniq, mySide);
		for (int i = 0; i < v.size(); i++) {
			XObject o = v.elementAt(i);
			if (o != me && (best == null || me.getFrom(o.getX(), o.getY()) < me.getFrom(best.getX(), best.getY())))
				best = o;
		}
		return best;
	}

	public void findRandAttackFocus(int uniq) {
		XObject me = byUniq(uniq);
		if (me != null)
			me.setFocus(getRandFocus(uniq, false));
	}

	/** A healer takes the most hurt unit of its own side. */
	public void findTreatFocus(int uniq) {
		XObject me = byUniq(uniq);
		XObject best = null;
		Vector<XObject> v = side(uniq, true);
		for (int i = 0; i < v.size(); i++) {
			if (best == null || v.elementAt(i).getHpPercent() < best.getHpPercent())
				best = v.elementAt(i);
		}
		if (me != null)
			me.setFocus(best);
	}

	/** The live party member or unit with that index, or null. */
	public XObject getObj(int index) {
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			if (o.getIndex() == index && !o.isDead())
				return o;
		}
		return null;
	}

	/**
	 * A melee unit takes the side of its focus it stands on, at the row (top, centre, bottom) the
	 * fewest others already hold there.
	 */
	public void selectAttackPoint(XObject obj) {
		XObject focus = obj.getFocus();
		if (focus == null)
			return;
		int base = obj.getX() < focus.getX() ? XObject.ATTACKPOINT_LEFTTOP : XObject.ATTACKPOINT_RIGHTTOP;
		int[] used = new int[3];
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			if (o != obj && o.getFocus() == focus && o.getAttackPoint() >= base && o.getAttackPoint() < base + 3)
				used[o.getAttackPoint() - base]++;
		}
		int p = 1;
		for (int i = 0; i < 3; i++) {
			if (used[i] < used[p])
				p = i;
		}
		obj.setAttackPoint(base + p);
		obj.setAttackPos();
	}

	/** The live party member whose body is under (x, y), or null. */
	private XObject roleAt(int x, int y) {
		for (int i = 0; i < xobjVec.size(); i++) {
			XObject o = xobjVec.elementAt(i);
			if (o.getIsRole() && !o.isDead()
					&& Util.isPointCollision(x, y, o.getX() - o.frame_width / 2, o.getY() - o.frame_height, o.frame_width, o.frame_height))
				return o;
		}
		return null;
	}

	/** Touching a party member shows its casting pose while it stands idle. */
	@Override
	protected boolean touchDown(int x, int y) {
		XObject o = roleAt(x, y);
		if (o == null || state != 0)
			return false;
		o.changeDianji();
		return true;
	}

	@Override
	protected boolean touchMove(int x, int y) {
		return false;
	}

	/** Releasing over a party member casts the first of its skills that has cooled. */
	@Override
	protected boolean touchUp(int x, int y) {
		XObject o = roleAt(x, y);
		if (o == null || state != 0)
			return false;
		for (int i = 0; i < o.getMagicSize(); i++) {
			if (o.getMagic(i).canUse()) {
				o.useMagic(o.getMagic(i));
				return true;
			}
		}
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
