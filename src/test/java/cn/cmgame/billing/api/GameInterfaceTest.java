/*
 * Drives the SDK's GameInterface calls under Robolectric, with a StubServer started fresh for each
 * test. Each test calls one entry point and takes the newest dialog from ShadowDialog. It then
 * clicks views found by their exact text, or presses back, and checks what the game's callback
 * wrote into results. setUp initializes the SDK before any test runs, and tearDown calls exitApp
 * before it stops the server.
 */
package cn.cmgame.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/** The SDK as a game calls it: start dialog, pay view, exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class GameInterfaceTest {
	private StubServer server;
	private Activity activity;
	/**
	 * JUnit makes a new test instance for each test method, so this list starts empty in every
	 * test and holds callback entries in the order they arrived.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameInterface.initializeApp(activity);
		// Runs whatever initializeApp left queued on the main looper, so no test begins while SDK
		// start-up work is still pending.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		// As a game leaves: the SDK lets go of its stores (they hold this test's context).
		GameInterface.exitApp();
		server.stop();
	}

	/**
	 * Collects the text of every TextView under v, parents before children in child-index order;
	 * used for contains checks and for failure messages.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Returns the first TextView, depth-first, whose whole text equals the string, or null when
	 * nothing matches; partial matches don't count.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> texts(Dialog d) {
		List<String> out = new ArrayList<String>();
		texts(d.getWindow().getDecorView(), out);
		return out;
	}

	@Test
	public void startDialogPlaysSplashAndCallsBack() {
		GameInterface.showStartDialog(activity, false, false, new GameInterface.ILaunchCallback() {
			public void onAnimationCompleted(boolean isMusicOn) {
				results.add("launched");
			}
		});
		Dialog start = ShadowDialog.getLatestDialog();
		assertTrue(start.isShowing());
		View enter = find(start.getWindow().getDecorView(), "进入游戏");
		// Passing the dialog's texts as the message shows what was on screen if the button is
		// missing.
		assertNotNull(texts(start).toString(), enter);
		enter.performClick();
		// Advances the looper one simulated second at a time, up to 60 rounds, and stops as soon
		// as the launch callback has fired.
		for (int i = 0; i < 60 && results.isEmpty(); i++) {
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		}
		assertEquals("[launched]", results.toString());
		assertFalse(start.isShowing());
	}

	/**
	 * Records each result as "code index"; for example, code 3 on billing index "004" gives "3
	 * 004".
	 */
	private final GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
		public void onResult(int resultCode, String billingIndex, Object desc) {
			results.add(resultCode + " " + billingIndex);
		}
	};

	@Test
	public void payViewShowsItemAndBackingOutCancels() {
		GameInterface.doBilling(activity, true, false, "004", null, payCallback);
		ShadowLooper.idleMainLooper();
		Dialog pay = ShadowDialog.getLatestDialog();
		assertTrue(pay.isShowing());
		String shown = texts(pay).toString();
		assertTrue(shown, shown.contains("购买：2500金币"));
		assertTrue(shown, shown.contains("价格：4.0元"));

		// The first back only warns, the second cancels.
		pay.onBackPressed();
		// The first back press must report nothing; only the second reaches the callback.
		assertTrue(results.isEmpty());
		pay.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals("3 004", results.get(results.size() - 1));
		assertFalse(pay.isShowing());
	}

	@Test
	public void unknownFeeCodeFails() {
		try {
			GameInterface.doBilling(activity, true, false, "099", null, payCallback);
			// fail() throws an AssertionError, which is not a RuntimeException, so it escapes the
			// catch and the test fails if doBilling returns normally.
			fail();
		} catch (RuntimeException e) {
			assertEquals("Cannot find billing information for billing index: 099", e.getMessage());
		}
	}

	private final GameInterface.GameExitCallback exitCallback = new GameInterface.GameExitCallback() {
		public void onConfirmExit() {
			results.add("confirm");
		}

		public void onCancelExit() {
			results.add("cancel");
		}
	};

	@Test
	public void exitDialogButtonsReachTheCallback() {
		GameInterface.exit(activity, exitCallback);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(texts(exit).contains("退出游戏"));
		find(exit.getWindow().getDecorView(), "返回").performClick();
		assertFalse(exit.isShowing());

		GameInterface.exit(activity, exitCallback);
		exit = ShadowDialog.getLatestDialog();
		find(exit.getWindow().getDecorView(), "退出").performClick();
		assertFalse(exit.isShowing());
		// The list order proves the mapping: "返回" led to onCancelExit, then "退出" led to
		// onConfirmExit.
		assertEquals("[cancel, confirm]", results.toString());
	}
}
