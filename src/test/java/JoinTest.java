import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.cmgame.billing.internal.BillingManager;

import com.ly.a09.levelanalytic.XObject;
import com.ly.a09.pyy.Util;
import com.ly.a09.screen.BigLevel;
import com.ly.a09.screen.BigMap;
import com.ly.a09.screen.MainMenu;
import com.ly.a09.tool.SL;
import com.ly.a09.view.MartiaArsLegendView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.LogEndpoints;

/** The game joined to the SDK through the activity: start dialog, payments, exit, more games. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {

	@After
	public void stop() {
		Play.server.paid = false;
		Play.stop();
	}

	/** UI-thread time until the condition holds (the SDK's requests run on threads). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(30);
			Play.waitFor(100);
		}
		assertTrue(Play.dialogTexts().toString(), condition.getAsBoolean());
	}

	/** The contrast ratio of two colours (1 the same, 21 black on white). */
	private static double contrast(int a, int b) {
		double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
		return Math.max(la, lb) / Math.min(la, lb);
	}

	/** Waits until the GL thread ran what was queued to it (the payment's result). */
	private static void glIdle() throws InterruptedException {
		GLSurfaceView view = (GLSurfaceView) ((ViewGroup) Play.act.findViewById(android.R.id.content)).getChildAt(0);
		CountDownLatch ran = new CountDownLatch(1);
		view.queueEvent(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	/** Touches a game button whose action sends message 0, and pays in the SDK's pay view. */
	private static void buy(int x, int y, String item, String price) throws InterruptedException {
		buy(() -> Play.touch(x, y), item, price);
	}

	private static void buy(Runnable send, String item, String price) throws InterruptedException {
		// The charge goes over HTTP, where the server stand-in decides.
		BillingManager.getInstance().getChargeConfig().set("charge_policy", "1");
		send.run();
		Play.frames(1);
		await(() -> Play.dialogTexts().contains("购买：" + item));
		assertTrue(Play.dialogTexts().contains("价格：" + price));
		Play.click("确 认 支 付");
		await(() -> Play.dialogTexts().isEmpty());
		glIdle();
		Play.frames(1);
	}

	/** A saved game with money 1000 and gold 20, continued: the big map. */
	private static void bigMap() throws Exception {
		Play.start();
		Play.frames(2);
		Util.initData();
		MartiaArsLegendView.money = 1000;
		MartiaArsLegendView.money2 = 20;
		SL.writeBoolean("open0", true);
		SL.writeBoolean("biglevel0", true);
		Util.savePackData();
		Play.touch(100, 160);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof BigMap);
	}

	@Test
	public void startDialogShowsThenTheMainMenuWithItsSoundChoice() throws Exception {
		Play.launch();
		assertTrue(Play.dialogTexts().contains("进入游戏"));
		assertNull(MartiaArsLegendView.currentScreen);
		// 进入游戏 reads on its fill, and on another while pressed.
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "进入游戏", View.FIND_VIEWS_WITH_TEXT);
		Button enter = (Button) found.get(0);
		int fill = ((GradientDrawable) enter.getBackground()).getColor().getDefaultColor();
		assertTrue(contrast(enter.getCurrentTextColor(), fill) > 3);
		enter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		int pressed = ((GradientDrawable) enter.getBackground()).getColor().getDefaultColor();
		assertTrue(pressed != fill && contrast(enter.getCurrentTextColor(), pressed) > 3);
		// The sound switch (its tag "1" is on) turned off.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("1").performClick();
		Play.click("进入游戏");
		Play.waitFor(3000);
		Play.frames(3);
		assertTrue(Play.dialogTexts().isEmpty());
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);
		assertTrue(MartiaArsLegendView.music.getPause());
		assertTrue(MartiaArsLegendView.sound.getPause());
		MartiaArsLegendView.music.pause(false);
		MartiaArsLegendView.sound.pause(false);
	}

	@Test
	public void moreGamesOpensThePortal() throws Exception {
		Play.start();
		Play.frames(3);
		Play.touch(760, 440);
		Intent intent = shadowOf(Play.act).getNextStartedActivity();
		assertEquals("http://portal.example/a/?dotype=ad3wj", intent.getDataString());
	}

	@Test
	public void aGoldPackInTheBankIsPaidOnlyWhenTheServerSaysSo() throws Exception {
		bigMap();
		Play.touch(50, 40);
		Play.frames(6);
		assertTrue(MartiaArsLegendView.moreScreen.containsKey("qianzhuang"));

		buy(217, 280, "2500金币", "4.0元");
		assertEquals(1000, MartiaArsLegendView.money);
		assertEquals(20, MartiaArsLegendView.money2);
		Play.server.paid = true;
		buy(217, 280, "2500金币", "4.0元");
		assertEquals(3500, MartiaArsLegendView.money);
		assertEquals(70, MartiaArsLegendView.money2);
	}

	/**
	 * The first region's fourth stage asks for the activation: the press only pays; unpaid, the
	 * stage stays shut; paid, the next press starts it.
	 */
	@Test
	public void theActivationStageStartsOnlyOncePaid() throws Exception {
		bigMap();
		SL.writeBoolean("open7", true);
		Play.touch(210, 210);
		Play.frames(6);
		Play.touch(657, 270);
		buy(275, 382, "激活完整版", "6.0元");
		assertFalse(SL.readBoolean("jihuo", false));
		Play.frames(40);
		assertTrue(MartiaArsLegendView.moreScreen.get(MartiaArsLegendView.BIGMAP) instanceof BigLevel);
		Play.server.paid = true;
		buy(275, 382, "激活完整版", "6.0元");
		assertTrue(SL.readBoolean("jihuo", false));
		assertTrue(MartiaArsLegendView.moreScreen.get(MartiaArsLegendView.BIGMAP) instanceof BigLevel);
		Play.touch(275, 382);
		Play.frames(40);
		assertSame(MartiaArsLegendView.cp, MartiaArsLegendView.currentScreen);
	}

	/** A new game's first stage, lost: the game-over screen offers the revive. */
	private static void lostStage() throws Exception {
		Play.start();
		Play.frames(3);
		Play.touch(100, 160);
		Play.frames(3);
		Play.touch(400, 400);
		Play.touch(400, 400);
		for (XObject r : MartiaArsLegendView.role)
			if (r != null)
				r.addHp(1 - r.getHp());
		for (int i = 0; i < 1500 && !MartiaArsLegendView.isHaveScreen("gameover"); i++)
			Play.frames(1);
		Play.frames(5);
	}

	@Test
	public void theReviveIsPaidOnlyWhenTheServerSaysSo() throws Exception {
		lostStage();
		buy(191, 368, "原地复活", "2.0元");
		assertTrue(MartiaArsLegendView.isHaveScreen("gameover"));
		Play.server.paid = true;
		buy(191, 368, "原地复活", "2.0元");
		assertFalse(MartiaArsLegendView.isHaveScreen("gameover"));
		assertFalse(MartiaArsLegendView.cp.getPause());
		assertEquals(MartiaArsLegendView.role[0].getMaxHp(), MartiaArsLegendView.role[0].getHp());
	}

	@Test
	public void exitDialogCancelReturnsAndConfirmSavesAndLeaves() throws Exception {
		Play.start();
		Play.frames(3);
		Play.touch(285, 420);
		Play.idle();
		assertTrue(Play.dialogTexts().contains("退出游戏"));
		Play.click("返回");
		assertFalse(Play.dialogTexts().contains("退出游戏"));
		assertFalse(Play.act.isFinishing());
		Play.frames(1);
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);

		// In a new game's first stage, Back asks too; confirming saves the game to continue.
		Play.touch(100, 160);
		Play.frames(3);
		MartiaArsLegendView.money = 1234;
		Play.key(KeyEvent.KEYCODE_BACK);
		Play.idle();
		assertFalse(SL.readBoolean("first", false));
		Play.click("退出");
		assertTrue(Play.act.isFinishing());
		// The exit's event, queued as the SDK lets go of its log, still reaches the log server.
		await(() -> LogEndpoints.lines(Play.server, "/behaviorLogging/eventLogging/accept").stream()
				.anyMatch(l -> l.matches(".*eventId@E0005(,.*)?")));
		assertTrue(SL.readBoolean("first", false));
		MartiaArsLegendView.money = 0;
		Util.readPackData();
		assertEquals(1234, MartiaArsLegendView.money);
	}
}
