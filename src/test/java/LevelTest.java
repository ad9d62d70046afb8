import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ly.a09.levelanalytic.SpecialEffects;
import com.ly.a09.levelanalytic.XObject;
import com.ly.a09.pyy.Util;
import com.ly.a09.screen.BigMap;
import com.ly.a09.screen.Help;
import com.ly.a09.screen.MainMenu;
import com.ly.a09.tool.SL;
import com.ly.a09.view.MartiaArsLegendView;

import java.util.Vector;

import ngraphics.NGraphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fight level of a new game, through the activity, as Play drives it. */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

	/** Start on the main menu begins stage 0; its opening words show until touched away. */
	@Before
	public void start() throws Exception {
		Play.start();
		Play.frames(3);
		Play.touch(100, 160);
		Play.frames(3);
		assertTrue(Play.screens(), MartiaArsLegendView.currentScreen == MartiaArsLegendView.cp);
		assertNotNull(MartiaArsLegendView.say);
		Play.touch(400, 400);
		Play.touch(400, 400);
		Play.frames(1);
		assertNull(MartiaArsLegendView.say);
	}

	@After
	public void stop() {
		Play.stop();
	}

	private static Vector<XObject> units() {
		return MartiaArsLegendView.cp.xobjVec;
	}

	private static XObject enemy(boolean hurt) {
		for (XObject o : units()) {
			if (!o.getIsRole() && (!hurt || o.getHp() < o.getMaxHp()))
				return o;
		}
		return null;
	}

	/** Runs frames until the condition holds, at most n. */
	private interface Until {
		boolean done();
	}

	private static void frames(int n, Until c) {
		for (int i = 0; i < n && !c.done(); i++)
			Play.frames(1);
		assertTrue(c.done());
	}

	private static boolean drawn(int x, int w, int h) {
		int[] d = NGraphics.lastDraw();
		for (int i = 0; i < d.length && d[i] > 0; i += d[i]) {
			if (d[i + 5] == x && d[i + 7] == w && d[i + 8] == h)
				return true;
		}
		return false;
	}

	@Test
	public void unitsFightASkillStunsAndEnemiesDie() {
		final XObject lead = MartiaArsLegendView.role[0];
		frames(400, () -> enemy(true) != null);
		// An enemy's bar is its own (red, 56 wide) image cut to its hp.
		XObject e = enemy(true);
		assertTrue(drawn(e.getX() - 28, 56 * e.getHp() / e.getMaxHp(), 8));
		Play.touch(lead.getX(), lead.getY() - 45);
		assertFalse(lead.getMagic(0).canUse());
		assertEquals(99, lead.getState());
		frames(200, () -> {
			for (XObject o : units())
				if (o.xuanyun)
					return true;
			return false;
		});
		final int before = units().size();
		frames(600, () -> units().size() < before);
		assertEquals(0, MartiaArsLegendView.cp.state);
	}

	@Test
	public void winningPaysAndWritesTheProgressFlags() {
		final int exp = MartiaArsLegendView.role[0].getExp();
		final int money = MartiaArsLegendView.money;
		assertFalse(SL.readBoolean("complete0", false));
		frames(3000, () -> MartiaArsLegendView.cp.state == 1);
		assertEquals(money + 100, MartiaArsLegendView.money);
		assertEquals(exp + 50, MartiaArsLegendView.role[0].getExp());
		assertTrue(SL.readBoolean("complete0", false));
		assertTrue(SL.readBoolean("open1", false));
		assertFalse(SL.readBoolean("hero0", false));
		// The big map follows; in the next stage, the boss's, the party fights again.
		Play.frames(45);
		assertTrue(MartiaArsLegendView.currentScreen instanceof BigMap);
		Play.touch(210, 210);
		Play.frames(5);
		Play.touch(507, 170);
		Play.touch(275, 382);
		frames(100, () -> MartiaArsLegendView.currentScreen == MartiaArsLegendView.cp);
		frames(600, () -> enemy(true) != null);
	}

	@Test
	public void pauseMenuResumesShowsHelpRestartsAndLeaves() {
		Play.frames(30);
		Play.touch(800, 40);
		Play.frames(1);
		assertTrue(MartiaArsLegendView.isHaveScreen("pause"));
		assertTrue(MartiaArsLegendView.cp.getPause());
		XObject e = enemy(false);
		int x = e.getX();
		Play.frames(20);
		assertEquals(x, e.getX());
		Play.touch(427, 80);
		Play.frames(1);
		assertFalse(MartiaArsLegendView.isHaveScreen("pause"));
		assertFalse(MartiaArsLegendView.cp.getPause());
		Play.frames(10);
		assertTrue(e.getX() < x);
		// Help shows over the pause menu and closes; restart plays the stage from its start.
		Play.touch(800, 40);
		Play.frames(1);
		Play.touch(427, 290);
		Play.frames(1);
		assertEquals(Help.class, MartiaArsLegendView.dialogScreen.getClass());
		Play.touch(640, 130);
		Play.frames(1);
		assertNull(MartiaArsLegendView.dialogScreen);
		Play.touch(427, 150);
		Play.frames(2);
		assertFalse(MartiaArsLegendView.isHaveScreen("pause"));
		assertNotNull(MartiaArsLegendView.say);
		assertFalse(units().contains(e));
		// The main menu button leaves the level for the main menu.
		Play.touch(400, 400);
		Play.touch(400, 400);
		Play.frames(1);
		Play.touch(800, 40);
		Play.frames(1);
		Play.touch(427, 360);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);
		assertTrue(MartiaArsLegendView.moreScreen.isEmpty());
	}

	@Test
	public void losingOpensGameOverAndRestartPlaysTheStageAgain() {
		for (XObject r : MartiaArsLegendView.role)
			if (r != null)
				r.addHp(1 - r.getHp());
		frames(1500, () -> MartiaArsLegendView.isHaveScreen("gameover"));
		assertEquals(2, MartiaArsLegendView.cp.state);
		assertTrue(MartiaArsLegendView.cp.getPause());
		Play.frames(5);
		Play.touch(656, 368);
		Play.frames(3);
		assertTrue(MartiaArsLegendView.moreScreen.isEmpty());
		assertEquals(0, MartiaArsLegendView.cp.state);
		assertFalse(MartiaArsLegendView.cp.getPause());
		assertNotNull(MartiaArsLegendView.say);
		XObject lead = MartiaArsLegendView.role[0];
		assertEquals(lead.getMaxHp(), lead.getHp());
		assertEquals(3, units().size());
	}

	/** A revive (reSetRole) ends every status effect, so a heal over time no longer heals. */
	@Test
	public void reviveEndsEveryStatusEffect() {
		XObject lead = MartiaArsLegendView.role[0];
		lead.addSPEC(new SpecialEffects(0x19000000));
		lead.addSPEC(new SpecialEffects(0x19000002));
		lead.reSetRole();
		lead.addHp(-100);
		for (int i = 0; i < 40; i++)
			lead.updateSPEC();
		assertEquals(lead.getMaxHp() - 100, lead.getHp());
	}

	/** The same stun given twice is one effect: the unit can act again when its time is up. */
	@Test
	public void aStunGivenTwiceEndsWithItsTime() {
		XObject lead = MartiaArsLegendView.role[0];
		lead.addSPEC(new SpecialEffects(0x19000000));
		lead.addSPEC(new SpecialEffects(0x19000000));
		for (int i = 0; i < 61; i++)
			lead.updateSPEC();
		assertFalse(lead.xuanyun);
	}

	/** Reloading a role's data keeps each passive skill's bonus once, however often it runs. */
	@Test
	public void roleDataKeepsEveryPassiveSkillOnce() {
		XObject lead = MartiaArsLegendView.role[0];
		int attack = lead.getAttack();
		Util.allRoleSkillData[0][1] = new int[] { 0x0A000006, 1 };
		Util.allRoleSkillData[0][2] = new int[] { 0x0A00000D, 1 };
		lead.getRoleData();
		lead.getRoleData();
		assertEquals(3, lead.getMagicSize());
		assertEquals(attack + 12, lead.getAttack());
	}
}
