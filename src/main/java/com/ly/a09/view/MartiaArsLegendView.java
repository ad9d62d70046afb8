/*
 * Central game state: it keeps the party, money, music, open screens and a queue of running
 * scripts in static fields, and it feeds the host framework's tick, draw, touch and key calls to
 * those screens. init must run first: it builds the pack, the eight roles and the checkpoint
 * screen, queues the start-up script and opens the main menu. Each proc tick advances the speech
 * box, then runs one command of every queued script, then updates either the dialog alone or the
 * current screen plus all overlays. Script commands act mostly through the shared checkpoint cp,
 * so cp must exist before any script runs.
 */
package com.ly.a09.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.KeyEvent;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.LSystem;
import com.milerix.android.framework.State;
import com.ly.a09.config.Index;
import com.ly.a09.levelanalytic.Magic;
import com.ly.a09.levelanalytic.Pack;
import com.ly.a09.levelanalytic.SayUI;
import com.ly.a09.levelanalytic.XObject;
import com.ly.a09.media.AssetsSoundManager;
import com.ly.a09.screen.CheatsScreen;
import com.ly.a09.screen.CheckPoint;
import com.ly.a09.screen.GroceryStore;
import com.ly.a09.screen.MainMenu;
import com.ly.a09.screen.PackageScreen;
import com.ly.a09.screen.PreciousStore;
import com.ly.a09.screen.Pub;
import com.ly.a09.script.Script;
import com.ly.a09.tool.StreamTool;
import com.ly.a09.ui.Container;
import com.telmevel.mt.MartialArtsLegendActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MartiaArsLegendView implements State {
	public static CheckPoint cp;
	public static Pub pub;
	public static PackageScreen ps;
	public static PreciousStore ps2;
	public static CheatsScreen cs;
	public static GroceryStore gs;
	/**
	 * Scripts that run side by side; each tick every unlocked script runs at most one command, and
	 * a script leaves this vector once its line passes the end of its commands.
	 */
	public static Vector<Script> scriptVec = new Vector<Script>(20);
	public static final int ROW_MAX = 3;
	/**
	 * Party slots, filled from allrole by addRoleToRow; delRole keeps the filled slots packed at
	 * the front.
	 */
	public static XObject role[] = new XObject[ROW_MAX];
	public static XObject allrole[];
	public static Pack pack;
	public static boolean ingame;
	/**
	 * Count of filled party slots, raised by addRoleToRow and lowered by delRole.
	 */
	public static int rowindex;
	public static boolean reload;
	public static boolean firstcreate;

	public static int STATE_LOGO = 0;
	public static int STATE_MAINMENU = STATE_LOGO + 1;
	public static int STATE_BIGMAP = STATE_LOGO + 2;
	public static int STATE_BIGLEVEL = STATE_LOGO + 3;
	public static int state;

	/**
	 * When dialogScreen is non-null it alone gets proc and touch events, but it is drawn on top of
	 * the current screen and the overlays.
	 */
	public static Container currentScreen, dialogScreen;
	public static String BIGMAP = "bigmap", CHECKPOINT = "checkpoint";
	/**
	 * Overlay screens keyed by name; as a HashMap, the order in which they are updated, drawn and
	 * given input does not follow insertion order.
	 */
	public static HashMap<String, Container> moreScreen = new HashMap<String, Container>();

	public static AssetsSoundManager music = new AssetsSoundManager();
	public static AssetsSoundManager sound = new AssetsSoundManager();
	public static int music_index;
	public static int musicVolume = 100;
	public static int soundVolume = 100;
	public static int money = 0;
	public static int money2 = 0;
	public static int moneyScale = 10;

	/**
	 * Builds the eight party candidates with ids 0x08000000 + i. addRoleToRow masks an id to its
	 * low 24 bits to index this array, so id 0x08000003 selects allrole[3]; this must run before
	 * any script adds a role.
	 */
	public void getAllRole() {
		allrole = new XObject[8];
		for (int i = 0; i < allrole.length; i++) {
			XObject obj = new XObject(0x08000000 + i, true, true);
			obj.setLasting(true);
			obj.setPosition(400, 240);
			obj.createRole();
			allrole[i] = obj;
		}
	}

	/**
	 * The checkpoint screen cp is restarted rather than dropped when it is left, so the same
	 * instance can be shown again; the new screen is unpaused on entry.
	 */
	public static void changeScreen(Container screen) {
		if (currentScreen != null) {
			currentScreen.releaseRes();
			if (currentScreen != cp) {
				currentScreen = null;
			} else {
				currentScreen.restart();
			}
		}
		currentScreen = screen;
		currentScreen.setPause(false);
	}

	public static void releaseResCurrent() {
	}

	public static void showDiaLog(Container screen) {
		dialogScreen = screen;
	}

	/**
	 * Releases the dialog's resources and clears it, which hands proc and touch input back to the
	 * current screen and the overlays.
	 */
	public static void removeDialog() {
		if (dialogScreen != null) {
			dialogScreen.releaseRes();
			dialogScreen = null;
		}
	}

	public static void removeScreen(String key) {
		if (moreScreen.containsKey(key)) {

			Container screen = moreScreen.remove(key);
			screen.releaseRes();
		}
	}

	/**
	 * Removes through the iterator so the key set can shrink during the walk; with keys "pause"
	 * and "bag", passing "pause" releases and drops only "bag".
	 */
	public static void removeOtherScreen(String key) {
		if (!moreScreen.isEmpty()) {
			Iterator<String> iterater = moreScreen.keySet().iterator();
			while (iterater.hasNext()) {
				String temp = iterater.next();
				if (!temp.equals(key)) {
					Container current = moreScreen.get(temp);
					iterater.remove();
					current.releaseRes();
				}
			}
		}
	}

	public static void removeAllScreen() {
		if (!moreScreen.isEmpty()) {
			Iterator<String> iterater = moreScreen.keySet().iterator();
			while (iterater.hasNext()) {
				String key = iterater.next();
				Container current = moreScreen.get(key);
				iterater.remove();
				current.releaseRes();
			}
			// The iterator has already emptied the map, so clear only confirms that state.
			moreScreen.clear();
		}
	}

	public static void addScreen(String key, Container screen) {
		moreScreen.put(key, screen);
	}

	/**
	 * True only when the key maps to a non-null screen.
	 */
	public static boolean isHaveScreen(String key) {
		Container screen = moreScreen.get(key);
		return screen != null;
	}

	/**
	 * The script file is named by the hex form of index, e.g. 0x0B000000 gives "csc/b000000.csc";
	 * unlike addScript, no father is locked, so the new script runs alongside whatever queued it.
	 */
	public static void addFightScript(int index, int pos_index,
			Script father_script) {
		Script _script = new Script(
				StreamTool.readFile("csc/" + Integer.toHexString(index) + ".csc"),
				father_script, null, null);
		_script.setPosIndex(pos_index);
		scriptVec.addElement(_script);
	}

	/**
	 * The father pauses (script_lock) until this child finishes; RunCommand then unlocks the
	 * father and copies the child's three hosting_Number values back into it.
	 */
	public static void addScript(int index, XObject obj, XObject collides,
			Script father_script) {
		Script _script = new Script(
				StreamTool.readFile("csc/" + Integer.toHexString(index) + ".csc"),
				father_script, obj, collides);
		if (father_script != null) {
			father_script.script_lock = true;
		}
		_script.script_lock = false;
		scriptVec.addElement(_script);
	}

	/**
	 * Resolves object references in script parameters: -2 means the object the script collided
	 * with, -1 and 0 mean the script's own object, and any other value is used as the id itself.
	 */
	public static int getId(int id, Script sc) {
		if (id == -2) {
			id = sc.collides.getId();
		} else if (id == -1) {
			id = sc.obj.getId();
		} else if (id == 0) {
			id = sc.obj.getId();
		}
		return id;
	}

	/**
	 * 执行脚本
	 */
	public void RunScript() {
		for (int i = 0; i < scriptVec.size(); i++) {
			RunCommand(scriptVec.elementAt(i), i);
		}
		// Key input stays locked while any script is queued and is freed on the first tick the
		// queue is empty.
		if (allScriptOver()) {
			keylock = false;
		}
	}

	public static boolean allScriptOver() {
		return scriptVec.isEmpty();
	}

	/**
	 * 执行剧本指令
	 * 
	 * @param theScript
	 *            当前执行的剧本
	 */
	public void RunCommand(Script theScript, int scriptId) {
		boolean over;
		int i;
		// A script can already be past its end here, for example after a jump beyond its last
		// line, so it is finished without running anything.
		if (theScript.line >= theScript.Command.length) {
			if (theScript.getFather() != null) {
				theScript.getFather().script_lock = false;
				for (i = 0; i < 3; i++) {
					theScript.getFather().hosting_Number[i] = theScript.hosting_Number[i];
				}
			}
			int index = scriptVec.indexOf(theScript);
			if (index > -1) {
				scriptVec.removeElementAt(index);
			}
			return;
		}

		if (theScript.script_lock) {
			return;
		}

		// While script_runaction is set, the script waits until every sprite in spr reports its
		// action over; then the list is emptied and execution goes on in this same call.
		if (theScript.script_runaction) {
			over = true;
			for (int j = 0; j < theScript.spr.size(); j++) {
				if (!theScript.spr.elementAt(j).getActionOver()) {
					over = false;
					break;
				}
			}
			if (!over) {
				return;
			} else {
				theScript.spr.removeAllElements();
				theScript.script_runaction = false;
			}

		}
		// A delay set by command 10 takes one tick per call; a value of 3 skips three calls before
		// the next command runs.
		if (theScript.script_time > 0) {
			theScript.script_time--;
			return;
		}
		System.out.println(scriptId + "  ??" + theScript.line + "??:"
				+ Index.cmdChName[theScript.Line_head[theScript.line]]);

		int signId;
		// dispatch on the command code of the current script line
		switch (theScript.Line_head[theScript.line]) {
		case 3:
			theScript.line = theScript.getParameInt(0) - 1;
			break;

		// 分支语句
		case 4:
			// Parameter 1 picks the test of the referenced value against parameter 2: 0 is
			// not-equal, 1 is less, 2 is less-or-equal, 3 is greater, 4 is greater-or-equal; when
			// the test holds, control jumps to the line in parameter 3.
			switch (theScript.getParameInt(1)) {
			case 0:
				if (theScript.getRef(theScript.getParameType(0) >> 7,
						theScript.getParameInt(0)) != theScript.getParameInt(2)) {
					theScript.line = theScript.getParameInt(3) - 1;
				}
				break;
			case 1:
				if (theScript.getRef(theScript.getParameType(0) >> 7,
						theScript.getParameInt(0)) < theScript.getParameInt(2)) {
					theScript.line = theScript.getParameInt(3) - 1;
				}
				break;
			case 2:
				if (theScript.getRef(theScript.getParameType(0) >> 7,
						theScript.getParameInt(0)) <= theScript.getParameInt(2)) {
					theScript.line = theScript.getParameInt(3) - 1;
				}
				break;
			case 3:
				if (theScript.getRef(theScript.getParameType(0) >> 7,
						theScript.getParameInt(0)) > theScript.getParameInt(2)) {
					theScript.line = theScript.getParameInt(3) - 1;
				}
				break;
			case 4:
				if (theScript.getRef(theScript.getParameType(0) >> 7,
						theScript.getParameInt(0)) >= theScript.getParameInt(2)) {
					theScript.line = theScript.getParameInt(3) - 1;
				}
				break;
			}
			break;

		// branch on a switch value
		case 6:
			// Jumps when the global switch is on and parameter 1 is 0, or when it is off and
			// parameter 1 is 1; otherwise the script falls through.
			if (Script.Value_switch[theScript.getParameInt(0)]) {
				if (theScript.getParameInt(1) == 0) {
					theScript.line = theScript.getParameInt(2) - 1;
				}
			} else if (theScript.getParameInt(1) == 1) {
				theScript.line = theScript.getParameInt(2) - 1;
			}
			break;

		case 7:
			theScript.setRef(theScript.getParameType(0) >> 7,
					theScript.getParameInt(0), theScript.getParameInt(1),
					theScript.getParameInt(2));
			// After a variable changes, the checkpoint is rebuilt so its contents reflect the new
			// value.
			cp.create();
			break;

		case 8:
			if (theScript.getParameInt(1) == 0) {
				Script.Value_switch[theScript.getParameInt(0)] = false;
			} else {
				Script.Value_switch[theScript.getParameInt(0)] = true;
			}
			cp.create();
			break;

		case 9:
			// Setting line to the command count ends the script; after the increment below, the
			// end check in this same call removes it and wakes its father.
			theScript.line = theScript.Command.length;
			break;

		case 10:
			theScript.script_time = theScript.getParameInt(0);
			break;

		case 11:
			signId = theScript.getParameInt(0);
			cp.setObjPos(getId(signId, theScript), theScript.getParameInt(1));
			cp.setObjAction(getId(signId, theScript), theScript.getParameInt(2));
			break;

		case 13:
			cp.setObjAction(getId(theScript.getParameInt(0), theScript),
					theScript.getParameInt(1));
			break;

		case 16:
			cp.setObjPosRel(getId(theScript.getParameInt(0), theScript),
					theScript.getParameInt(1), theScript.getParameInt(2));
			break;

		case 19:
			cp.setObjSpeed(getId(theScript.getParameInt(0), theScript),
					theScript.getParameInt(1), theScript.getParameInt(2));
			break;

		case 24:
			// The high bit of parameter 2's type picks where the result goes: 0 stores it in the
			// script's own hosting_Number slot, otherwise in the global Script.Value table.
			if (theScript.getParameType(2) >> 7 == 0) {
				theScript.hosting_Number[theScript.getParameInt(2)] = cp
						.getObjBasicAttrib(getId(theScript.getParameInt(0),
								theScript), theScript.getParameInt(1));
			} else {
				Script.Value[theScript.getParameInt(2)] = cp
						.getObjBasicAttrib(getId(theScript.getParameInt(0),
								theScript), theScript.getParameInt(1));
			}
			break;

		case 25:
			cp.setObjBasicAttrib(getId(theScript.getParameInt(0), theScript),
					theScript.getParameInt(1), theScript.getParameInt(2)); // 对象基本属性
			break;
		case 27:
			if (theScript.getParameType(4) >> 7 == 0) {
				theScript.hosting_Number[theScript.getParameInt(4)] = cp
						.isCollisionObj(theScript.getParameInt(0),
								theScript.getParameInt(1),
								theScript.getParameInt(2),
								theScript.getParameInt(3), theScript);
			} else {
				Script.Value[theScript.getParameInt(4)] = cp.isCollisionObj(
						theScript.getParameInt(0), theScript.getParameInt(1),
						theScript.getParameInt(2), theScript.getParameInt(3),
						theScript);
			}
			break;

		case 30:
			// Commands 30 and 31 pass values between lines through the script's own stack, so each
			// pop needs an earlier push in the same script.
			theScript.sk.push(new Integer(theScript.getParameInt(0)));
			break;

		case 31:
			theScript.setRef(theScript.getParameType(0) >> 7,
					theScript.getParameInt(0), 0, theScript.sk.pop());
			break;

		case 42:
			addMask(theScript.getParameInt(0), theScript.getParameInt(1),
					theScript.getParameInt(2), theScript.getParameInt(3));
			break;

		case 43:
			delMask();
			break;
		case 44:
			addFlashScreen(theScript.getParameInt(0),
					theScript.getParameInt(1), theScript.getParameInt(2));
			break;

		// 播放音效
		case 47:
			sound.playSound("ogg/"
					+ Integer.toHexString(theScript.getParameInt(0)) + ".ogg",
					false, 0);
			break;

		case 50:
			cp.setMapName(theScript.getParameString(0));
			break;

		// 玩家剧本开始
		case 57:
			if (theScript.getParameInt(0) == 0) {
				keylock = false;
			} else {
				keylock = true;
			}
			break;

		// 继承脚本
		case 81:
			// 实例化剧本
			addFightScript(theScript.getParameInt(0), -1, null);
			break;

		// 删除角色
		case 86:
			cp.delNpc(getId(theScript.getParameInt(0), theScript));
			break;

		// 加入队列
		case 88:
			addRoleToRow(theScript.getParameInt(0));
			break;

		// 从队列中删除
		case 89:
			delRole(theScript.getParameInt(0));
			break;
		case 93:
			cp.setName(theScript.getParameString(0));
			break;
		// 移动到攻击点
		case 133:
			theScript.obj.moveToAttack();
			break;
		case 134:
			cp.findRandAttackFocus(theScript.obj.getUniquenessID());
			break;
		case 136:
			theScript.setRef(theScript.getParameType(0) >> 7,
					theScript.getParameInt(0), 0, theScript.obj.getState());
			break;
		case 137:
			theScript.setRef(theScript.getParameType(0) >> 7,
					theScript.getParameInt(0), 0, theScript.obj.getHpPercent());
			break;
		case 140:
			if (theScript.obj != null) {
				Magic temp = new Magic(theScript.getParameInt(0), true);
				temp.setCoolingTime(theScript.getParameInt(1));
				temp.setUSEFocus(theScript.getParameInt(2));
				theScript.obj.addMagic(temp);
			}
			break;
		case 141:
			if (theScript.obj != null) {
				theScript.obj.addTimeEvent(theScript.getParameInt(0),
						theScript.getParameInt(1), theScript.getParameInt(2));
			}
			break;
		case 142:
			cp.addEnemy(theScript.getParameInt(0), theScript.getParameInt(1));
			break;
		case 143:
			if (theScript.obj != null) {
				theScript.obj.addHpEvent(theScript.getParameInt(0),
						theScript.getParameInt(1));
			}
			break;
		case 144:
			if (theScript.obj != null) {
				theScript.obj.setState(theScript.getParameInt(0));
			}
			break;
		case 145:
			if (theScript.obj != null) {
				theScript.obj.setAction(theScript.getParameInt(0)
						+ (theScript.obj.getBasicAttribute(5) % 2));
			}
			break;
		case 146:
			if (theScript.obj != null) {
				theScript.obj.setPosition(theScript.getParameInt(0),
						theScript.getParameInt(1));
			}
			break;
		case 148:
			if (theScript.obj != null) {
				theScript.obj.setAttackMode(theScript.getParameInt(0));
			}
			break;
		case 149:
			if (theScript.obj != null) {
				theScript.obj.setRandomPos();
			}
			break;
		case 150:
			// Command 150 only collects enemy ids; command 151 later spawns from the collected
			// list.
			theScript.enemyCache.addElement(new Integer(theScript
					.getParameInt(0)));
			break;
		case 151:
			int length = theScript.enemyCache.size();
			if (theScript.enemyCache.size() > 0) {
				int index;
				int num = theScript.getParameInt(0);
				for (i = 0; i < num; i++) {
					// Math.abs of the remainder keeps index in 0..length-1; picks may repeat, so
					// spawning 3 from a cache of 2 ids always repeats one.
					index = Math.abs(LSystem.rand.nextInt() % length);
					cp.addEnemy(0, theScript.enemyCache.elementAt(index));
				}
			}
			// The cache is cleared even when it was empty, so each 151 consumes the ids gathered
			// since the previous one.
			theScript.enemyCache.removeAllElements();
			break;
		}

		// Moves to the next line and, when that passes the end, finishes the script the same way
		// as the check at the top.
		theScript.line++;
		if (theScript.line >= theScript.Command.length) {
			if (theScript.getFather() != null) {
				theScript.getFather().script_lock = false;
				for (i = 0; i < 3; i++) {
					theScript.getFather().hosting_Number[i] = theScript.hosting_Number[i];
				}
			}
			int index = scriptVec.indexOf(theScript);
			if (index > -1) {
				scriptVec.removeElementAt(index);
			}
		}
	}

	/**
	 * Set or cleared by command 57 and cleared again once the script queue empties.
	 */
	static boolean keylock;

	/**
	 * An index of -1 is ignored, and so is any index when all three slots are full; otherwise the
	 * role goes into the first empty slot.
	 */
	public static void addRoleToRow(int index) {
		if (index == -1)
			return;
		for (int i = 0; i < role.length; i++) {
			if (role[i] == null) {
				index &= 0xffffff;
				role[i] = allrole[index];
				rowindex++;
				return;
			}
		}
	}

	/**
	 * The first role whose getIndex matches is removed and the later roles shift forward; deleting
	 * A from [A, B, C] gives [B, C, null].
	 */
	public static void delRole(int index) {
		for (int i = 0; i < role.length; i++) {
			if (role[i] != null) {
				if (role[i].getIndex() == index) {
					role[i] = null;
					rowindex--;
					for (int j = i; j < role.length - 1; j++) {
						role[j] = role[j + 1];
						role[j + 1] = null;
					}
					break;
				}
			}
		}
	}

	public static void addMask(int x, int y, int width, int height) {

	}

	public static void delMask() {
	}

	public static void addFlashScreen(int color, int time, int pl) {

	}

	/**
	 * Starts at 100 and adds each member's rate, then subtracts 100 per member, so two members
	 * with rates 110 and 120 give 330 - 200 = 130; an empty party gives 100.
	 */
	public static int getMoneyRate() {
		int m = 100, n = 0;
		for (int i = 0; i < role.length; i++) {
			if (role[i] != null) {
				m += role[i].getMoneyRate();
				n++;
			}
		}

		if (n > 0) {
			m -= n * 100;
		}

		return m;
	}

	/**
	 * Gains are scaled by getMoneyRate as a percentage with integer division: rate 130 and 50
	 * gives 65. A spend larger than the balance changes nothing and returns false; zero adds
	 * nothing and returns true.
	 */
	public static boolean addMoney(int num) {
		boolean ok = true;
		if (num > 0) {
			money += ((getMoneyRate() * num) / 100);
		} else {
			if (money >= Math.abs(num)) {
				money += num;
			} else {
				ok = false;
			}
		}
		return ok;
	}

	public static SayUI say;

	/**
	 * Negative indexes and the track already selected are ignored; otherwise every playing track
	 * is stopped before the new one starts looping.
	 */
	public static void setMusic(int index) {
		if (index >= 0 && music_index != index) {
			music_index = index;
			music.stopSoundAll();
			music.playSound("ogg/" + Integer.toHexString(index) + ".ogg", true,
					0);
		}
	}

	/**
	 * Resumes the stored track, but only for indexes above 0, so track 0 is never restarted here.
	 */
	public static void startMusic() {
		if (music_index > 0) {
			music.playSound("ogg/" + Integer.toHexString(music_index) + ".ogg",
					true, 0);
		}
	}

	@Override
	public void init() {
		pack = new Pack();
		getAllRole();
		cp = new CheckPoint();
		addScript(0x0B000000, null, null, null);
		changeScreen(new MainMenu());

	}

	@Override
	public void proc(long tickCnt) {
		// A pending reload request is served once, before anything else this tick.
		if (MartiaArsLegendView.reload) {
			Graphics.inst.reLoad();
			MartiaArsLegendView.reload = false;
		}
		if (say != null) {
			say.update();
			// The speech box is freed here once it reports it can be, which also ends the input
			// blocking in the touch handlers.
			if (say.isCanFree()) {
				say.free();
				say = null;
			}
		}
		RunScript();

		if (dialogScreen != null)
			dialogScreen.proc();
		else {
			if (currentScreen != null) {
				currentScreen.proc();
			}
			if (!moreScreen.isEmpty()) {
				Iterator<String> iterater = moreScreen.keySet().iterator();
				String key;
				while (iterater.hasNext()) {
					key = iterater.next();
					Container current = moreScreen.get(key);
					current.proc();
				}
			}
		}

	}

	@Override
	public void draw(Graphics g) {
		
		if (currentScreen != null) {
			currentScreen.draw(g);
		}
		if (!moreScreen.isEmpty()) {
			Iterator<String> iterater = moreScreen.keySet().iterator();
			String key;
			while (iterater.hasNext()) {
				key = iterater.next();
				Container current = moreScreen.get(key);
				current.draw(g);
			}
		}
		if (dialogScreen != null) {
			dialogScreen.draw(g);
		}

		if (say != null) {
			say.paint(g);
		}
	
	}

	@Override
	public void releaseRes() {
	}

	@Override
	public boolean onTouchDown(float x, float y) {

		if (say != null) {
			say.touchDown();
			return false;
		}
		if (dialogScreen != null) {
			dialogScreen.onTouchDown(x, y);
			return true;
		} else {
			if (!moreScreen.isEmpty()) {
				Iterator<String> iterater = moreScreen.keySet().iterator();
				String key;
				while (iterater.hasNext()) {
					key = iterater.next();
					Container current = moreScreen.get(key);
					current.onTouchDown(x, y);
				}
				return false;
			}
			if (currentScreen != null) {
				currentScreen.onTouchDown(x, y);
			}
		}
		return false;
	}

	@Override
	public boolean onTouchMove(float x, float y) {
		if (say != null) {
			return false;
		}
		{
			if (dialogScreen != null) {
				dialogScreen.onTouchMove(x, y);
				return true;
			} else {
				if (!moreScreen.isEmpty()) {
					Iterator<String> iterater = moreScreen.keySet().iterator();
					String key;
					while (iterater.hasNext()) {
						key = iterater.next();
						Container current = moreScreen.get(key);
						current.onTouchMove(x, y);
					}
					return false;
				}
				if (currentScreen != null) {
					currentScreen.onTouchMove(x, y);
				}
			}
			return false;
		}
	}

	@Override
	public boolean onTouchUp(float x, float y) {
		if (say != null) {
			return false;
		}
		{
			if (dialogScreen != null) {
				dialogScreen.onTouchUp(x, y);
				return true;
			} else {
				if (!moreScreen.isEmpty()) {
					Iterator<String> iterater = moreScreen.keySet().iterator();
					String key;
					while (iterater.hasNext()) {
						key = iterater.next();
						Container current = moreScreen.get(key);
						current.onTouchUp(x, y);
					}
					return false;
				}
				if (currentScreen != null) {
					currentScreen.onTouchUp(x, y);
				}
			}
			return false;
		}
	}

	@Override
	public boolean keyPressed(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cp != null && !cp.getPause()) {
				cp.setPause(true);
				if (cp.back != null) {
					new AlertDialog.Builder(MartialArtsLegendActivity.act)
							.setMessage("确定键返回游戏")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (cp != null
													&& !isHaveScreen("pause")) {
												cp.setPause(false);
											}
										}
									})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if (event.getAction() == KeyEvent.ACTION_DOWN
											&& keyCode == KeyEvent.KEYCODE_BACK) {
										if (cp != null
												&& !isHaveScreen("pause")) {
											cp.setPause(false);
										}
									}
									return false;
								}
							}).show();
				}
			}
			Message msg = new Message();
			msg.what = 1;
			MartialArtsLegendActivity.sendMessage(msg);
		}
		return false;
	}

	@Override
	public boolean keyRelease(int keyCode) {
		if (!moreScreen.isEmpty()) {
			Iterator<String> iterater = moreScreen.keySet().iterator();
			String key;
			while (iterater.hasNext()) {
				key = iterater.next();
				Container current = moreScreen.get(key);
				current.keyRelease(keyCode);
			}
			return false;
		}
		if (currentScreen != null) {
			currentScreen.keyRelease(keyCode);
		}
		return false;
	}

	/**
	 * Replaces any speech box in progress; proc updates it and frees it when it reports it can be
	 * freed.
	 */
	public static void addSay(String str, String name, int hardIndex) {
		say = new SayUI(str, name, hardIndex);
	}
}
