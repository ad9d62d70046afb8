/*
 * Robolectric tests that drive the game's map and its sub-screens through Play. Each test writes a
 * save with savedGame, continues it from the main menu with continueGame, then touches 854x480
 * screen coordinates and steps frames. It checks the static fields of MartiaArsLegendView, Util
 * and CheckPoint: the current, dialog and more screens, the silver and gold, the pack and the
 * party. Those fields outlive a test, so start and stop rebuild and clear them around every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ly.a09.levelanalytic.Goods;
import com.ly.a09.pyy.Util;
import com.ly.a09.screen.BigLevel;
import com.ly.a09.screen.BigMap;
import com.ly.a09.screen.BuyLevels;
import com.ly.a09.screen.CheckPoint;
import com.ly.a09.screen.Dialog;
import com.ly.a09.screen.MainMenu;
import com.ly.a09.screen.RechargeScreen;
import com.ly.a09.tool.SL;
import com.ly.a09.view.MartiaArsLegendView;
import com.telmevel.mt.MartialArtsLegendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The big map and what opens from it (stages, shops, bag, manor, manuals, bank) and save and
 * load, through the activity from a saved game, as Play drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Before
	public void start() throws Exception {
		// Play.start launches the activity and clicks through the start dialog; the two frames run
		// the game loop so the main menu is current before a test touches it.
		Play.start();
		Play.frames(2);
	}

	@After
	public void stop() {
		// Play.stop destroys the activity and clears MartiaArsLegendView's static screens, dialog
		// and script queue; without it the next test would begin on this one's screens.
		Play.stop();
	}

	/** A game saved by the game's own save: stage 0 cleared, its boss stage open, the flags given. */
	private static void savedGame(int money, String... flags) {
		// initData resets the game data first, so flags and purchases from an earlier test are not
		// saved again; canBuyGoodsData becomes a fresh 9x2 array of zeros.
		Util.initData();
		Util.canBuyGoodsData = new int[9][2];
		MartiaArsLegendView.pack.getPackGoods();
		MartiaArsLegendView.money = money;
		// The flags go through SL before the pack data is saved; any extra flag, such as
		// biglevel8, is written true in the same way.
		SL.writeBoolean("open0", true);
		SL.writeBoolean("biglevel0", true);
		SL.writeBoolean("complete0", true);
		SL.writeBoolean("open1", true);
		for (String f : flags)
			SL.writeBoolean(f, true);
		// savePackData writes the purse and pack set above, which is what Continue loads.
		Util.savePackData();
	}

	/** Start on the main menu with a save: Continue. */
	private static void continueGame() {
		// (100, 160) is Continue on the main menu; two frames let the touch change the screen
		// before the check.
		Play.touch(100, 160);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof BigMap);
	}

	/**
	 * Six frames pass between the touch and the check, then the sub-screen must be registered in
	 * moreScreen under the given key.
	 */
	private static void open(int x, int y, String key) {
		Play.touch(x, y);
		Play.frames(6);
		assertTrue(MartiaArsLegendView.moreScreen.containsKey(key));
	}

	@Test
	public void continueOpensTheMapARegionItsStagesAndAStageTheLevel() {
		savedGame(1000);
		continueGame();
		// Play.drawn needs a record of the last frame at exactly this position and size, so any
		// shift in layout fails it.
		assertTrue(Play.drawn(160, 170, 100, 80));
		// the region behind it waits for progress: touching it opens nothing
		Play.touch(430, 260);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.moreScreen.isEmpty());
		open(210, 210, MartiaArsLegendView.BIGMAP);
		assertTrue(MartiaArsLegendView.moreScreen.get(MartiaArsLegendView.BIGMAP) instanceof BigLevel);
		// the open boss stage's icon is centred on its box by its own size
		assertTrue(Play.drawn(467, 130, 80, 80));
		// Picking stage 0 and touching start takes 20 frames to draw the 40x80 record at (195,
		// 138); 20 more finish the switch to the level cp, with hero off and moreScreen emptied.
		Play.touch(207, 210);
		Play.touch(275, 382);
		Play.frames(20);
		assertTrue(Play.drawn(195, 138, 40, 80));
		Play.frames(20);
		assertSame(MartiaArsLegendView.cp, MartiaArsLegendView.currentScreen);
		assertFalse(CheckPoint.hero);
		assertTrue(MartiaArsLegendView.moreScreen.isEmpty());
	}

	@Test
	public void heroModeOpensOnceTheStageIsCleared() {
		savedGame(1000);
		continueGame();
		open(210, 210, MartiaArsLegendView.BIGMAP);
		// With the boss stage picked, the button at (557, 382) leaves the map current; after
		// picking cleared stage 0, the same button starts its level with CheckPoint.hero set.
		Play.touch(507, 170);
		Play.touch(557, 382);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof BigMap);
		Play.touch(207, 210);
		Play.frames(1);
		Play.touch(557, 382);
		Play.frames(40);
		assertSame(MartiaArsLegendView.cp, MartiaArsLegendView.currentScreen);
		assertTrue(CheckPoint.hero);
		// hero is static, so it is set back for the tests that follow.
		CheckPoint.hero = false;
	}

	@Test
	public void aPaidStageIsBoughtWithSilverAndRefusedWhenItIsShort() {
		savedGame(300);
		continueGame();
		open(650, 200, MartiaArsLegendView.BIGMAP);
		Play.touch(307, 170);
		Play.touch(275, 382);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.dialogScreen instanceof BuyLevels);
		// With 300 silver, the buy at (257, 340) is refused: the BuyLevels dialog stays and the
		// purse is unchanged.
		Play.touch(257, 340);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.dialogScreen instanceof BuyLevels);
		assertEquals(300, MartiaArsLegendView.money);
		Play.touch(597, 340);
		Play.frames(2);
		assertNull(MartiaArsLegendView.dialogScreen);
		// At 800 the buy goes through and leaves 300, so the stage costs 500, and the level starts
		// at once.
		MartiaArsLegendView.money = 800;
		Play.touch(275, 382);
		Play.frames(2);
		Play.touch(257, 340);
		Play.frames(2);
		assertEquals(300, MartiaArsLegendView.money);
		assertSame(MartiaArsLegendView.cp, MartiaArsLegendView.currentScreen);
	}

	@Test
	public void goShowsItsMessageOnlyOnceTheLastRegionIsOpen() throws Exception {
		savedGame(1000);
		continueGame();
		Play.touch(188, 121);
		Play.frames(2);
		assertNull(MartiaArsLegendView.dialogScreen);
		// The second half needs a new start and a save that also holds biglevel8; with that flag,
		// the same touch at (188, 121) shows a Dialog.
		Play.restart();
		Play.enter();
		Play.frames(2);
		savedGame(1000, "biglevel8");
		continueGame();
		Play.touch(188, 121);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.dialogScreen instanceof Dialog);
	}

	@Test
	public void buyingInTheInnTakesSilverIntoThePackAndIsRefusedWhenShort() {
		savedGame(500);
		continueGame();
		open(243, 424, "grocerystore");
		Play.touch(240, 160);
		Play.touch(330, 160);
		// Two buys take 500 down to 80, 420 for both items, which fill pack slots 0 and 1 in
		// order.
		assertEquals(80, MartiaArsLegendView.money);
		Goods[] pack = MartiaArsLegendView.pack.pack;
		assertEquals(0x17000000, pack[0].getIndex());
		assertEquals(0x17000001, pack[1].getIndex());
		// The third item is refused with 80 left: the purse and slot 2 stay as they were.
		Play.touch(420, 160);
		assertEquals(80, MartiaArsLegendView.money);
		assertNull(pack[2]);
	}

	@Test
	public void equippingFromTheBagChangesTheAttackAndTakingItOffGivesItBack() {
		savedGame(1000);
		continueGame();
		MartiaArsLegendView.pack.pack[0] = new Goods(0x17000008);
		int attack = MartiaArsLegendView.role[0].getAttack();
		open(330, 440, "packagescreen");
		Play.touch(420, 160);
		// Equipping swaps the worn item out to slot 0. From the numbers, the old item gave 10
		// attack and the new one 12: A - 10 + 12 = A + 2, then A - 10 once it is taken off.
		assertEquals(attack + 2, MartiaArsLegendView.role[0].getAttack());
		assertEquals(0x17000000, MartiaArsLegendView.pack.pack[0].getIndex());
		Play.touch(70, 330);
		assertEquals(attack - 10, MartiaArsLegendView.role[0].getAttack());
		assertEquals(0x17000008, MartiaArsLegendView.pack.pack[1].getIndex());
		assertEquals(0, Util.allRoleEquipmentData[0][0][0]);
	}

	@Test
	public void hiringARoleForGoldAddsItToTheParty() {
		savedGame(1000);
		continueGame();
		open(520, 434, "pub");
		// (665, 165) does not buy role 3. The first touch on role 2 buys it and leaves the gold at
		// 0, but only a second touch puts allrole[2] into the party.
		Play.touch(665, 165);
		assertFalse(Util.buyRoleState[3]);
		Play.touch(485, 165);
		assertEquals(0, MartiaArsLegendView.money2);
		assertTrue(Util.buyRoleState[2]);
		assertNull(MartiaArsLegendView.role[2]);
		Play.touch(485, 165);
		assertSame(MartiaArsLegendView.allrole[2], MartiaArsLegendView.role[2]);
	}

	@Test
	public void aManualRaisesALearntSkillForSilver() {
		savedGame(250);
		continueGame();
		open(409, 440, "cheatsscreen");
		// With 250 silver, the first manual raises skill 0 to level 1 and leaves 50, a cost of
		// 200; the second touch, with 50 left, changes nothing.
		Play.touch(400, 115);
		assertEquals(1, Util.skillLevel[0]);
		assertEquals(50, MartiaArsLegendView.money);
		Play.touch(400, 115);
		assertEquals(1, Util.skillLevel[0]);
		assertEquals(50, MartiaArsLegendView.money);
	}

	@Test
	public void theBankAsksTheActivityToPayAndCreditsNothingByItself() {
		savedGame(1000);
		continueGame();
		open(50, 40, "qianzhuang");
		// The touch records pay index 3 and the RechargeScreen as the activity's success target.
		// After the looper runs, the silver and gold are still 1000 and 20, so the request credits
		// nothing on its own.
		Play.touch(217, 280);
		Play.frames(1);
		assertEquals(3, MartialArtsLegendActivity.m_nPayIdx);
		assertTrue(MartialArtsLegendActivity.paySuccess instanceof RechargeScreen);
		Play.idle();
		assertEquals(1000, MartiaArsLegendView.money);
		assertEquals(20, MartiaArsLegendView.money2);
	}

	@Test
	public void leavingTheMapSavesAndANewStartContinuesWithTheSamePurseAndPack() throws Exception {
		savedGame(500);
		continueGame();
		open(243, 424, "grocerystore");
		// One buy takes 500 to 300; (770, 50) and then (786, 50) lead back to the main menu, which
		// is where the save is written.
		Play.touch(240, 160);
		Play.touch(770, 50);
		Play.frames(2);
		Play.touch(786, 50);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);
		Play.restart();
		Play.enter();
		Play.frames(2);
		// Play.restart zeroes the static purse, so the 300 after Continue can only come from the
		// save written on leaving.
		assertEquals(0, MartiaArsLegendView.money);
		continueGame();
		assertEquals(300, MartiaArsLegendView.money);
		assertEquals(0x17000000, MartiaArsLegendView.pack.pack[0].getIndex());
		assertNull(MartiaArsLegendView.pack.pack[1]);
	}
}
