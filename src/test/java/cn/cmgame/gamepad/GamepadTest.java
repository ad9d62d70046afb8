/*
 * Exercises the gamepad side of the SDK under Robolectric. connect() starts a StubServer,
 * initializes GameInterface, and installs a GamepadServiceStandIn attached as pad "PAD-7" with pay
 * id "PAY-7" and battery 80. It records connection states and key states through listeners set
 * before initGamepad, then advances the main looper three seconds. Tests drive the hall object
 * with send, keys, lowBattery and die. They then check the recorded states and keys, toasts,
 * dialogs, stored key mappings and the requests the server received. Helpers find views by
 * predicate in shown dialogs, and waitFor polls for work done off the main thread.
 */
package cn.cmgame.gamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.gamepad.api.KeyState;
import cn.cmgame.gamepad.context.GamepadHelper;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DesCrypto;
import cn.cmgame.sdk.util.ResourceUtil;
import gamepad.GamepadServiceStandIn;
import server.GamepadEndpoints;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
	private StubServer server;
	private Activity activity;
	private GamepadServiceStandIn hall;
	/**
	 * Connection state codes in arrival order; connectsReportsBatteryAndLosesService expects
	 * exactly 10000 once setup is done.
	 */
	private final List<Integer> states = new ArrayList<Integer>();
	/**
	 * Every KeyState the game callback received, in order; a test can read it by index to see
	 * which keys reached the game.
	 */
	private final List<KeyState> keys = new ArrayList<KeyState>();

	@Before
	public void connect() throws Exception {
		server = StubServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameInterface.initializeApp(activity);
		hall = GamepadServiceStandIn.install(activity.getApplication());
		hall.attach("PAD-7", "PAY-7", 80);
		GameInterface.setConnectionListener(states::add);
		GameInterface.setGamepadCallback(new Gamepad.GamepadCallback() {
			@Override
			public void onKeyStates(KeyState[] k) {
				keys.addAll(Arrays.asList(k));
			}
		});
		GameInterface.initGamepad(activity);
		// Moves the main looper clock three seconds ahead so delayed connection work runs before
		// any test starts.
		idle(3);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * idleFor runs every task due within the span; idle(0) runs only what is already due.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Reads the string resource by name, so toast assertions follow the resource text rather than
	 * a copy of it.
	 */
	private static String text(String name) {
		return ResourceUtil.getRString(name);
	}

	@Test
	public void connectsReportsBatteryAndLosesService() throws Exception {
		assertEquals(Arrays.asList(10000), states);
		assertEquals(text("gc_gamepad_dialog_connect_ok"), ShadowToast.getTextOfLatestToast());
		assertTrue(GameInterface.isGamepadReady(activity));
		assertEquals("PAD-7", GameInterface.getGamepadId(activity));
		assertEquals(80, GameInterface.getGamepadBattery(activity));

		// After lowBattery(15), the reported battery must drop from 80 to 15 and the low-battery
		// toast must show.
		hall.lowBattery(15);
		idle(0);
		assertEquals(15, GameInterface.getGamepadBattery(activity));
		assertEquals(text("gc_gamepad_dialog_low_battery"), ShadowToast.getTextOfLatestToast());

		// Ending the service appends 10001 after 10000, shows the connection-lost toast, and
		// leaves the pad not ready.
		hall.die();
		idle(0);
		assertEquals(Arrays.asList(10000, 10001), states);
		assertEquals(text("gc_gamepad_dialog_connect_lost"), ShadowToast.getTextOfLatestToast());
		assertFalse(GameInterface.isGamepadReady(activity));
	}

	@Test
	public void keyMovedInSettingViewIsKeptAndMapsKeys() throws Exception {
		hall.send(10011, null);// 设置页面
		idle(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The drag from (100,200) to (200,60) moves the A key, and the second 10011 closes the
		// dialog. From then on, A is reported with offsets 200 and 60, while DPAD_UP, which was
		// not moved, reports x 0.
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);// 横屏时 A 键的默认位置（mdpi 上 density 为 160/240，下排）
		touch(view, MotionEvent.ACTION_MOVE, 200, 60);
		touch(view, MotionEvent.ACTION_UP, 200, 60);
		hall.send(10011, null);
		idle(0);
		assertFalse(dialog.isShowing());

		hall.keys(new int[] { KeyEvent.KEYCODE_BUTTON_A, 1, 0, 0 }, new int[] { KeyEvent.KEYCODE_DPAD_UP, 1, 0, 0 });
		idle(0);
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, keys.get(0).getKeyCode());
		assertEquals(200, keys.get(0).getXOffset());
		assertEquals(60, keys.get(0).getYOffset());
		assertEquals(0, keys.get(1).getXOffset());
	}

	/** A zoom after choosing another key starts from that key's own size. */
	@Test
	public void secondKeyZoomsFromItsOwnSize() throws Exception {
		DataStore.release();// 没有上个测试保存的键位
		hall.send(10011, null);// 设置页面
		idle(0);
		View view = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The zoom button's x is the helper's width minus 100 minus the width of the
		// gc_gamepad_zoom_in bitmap; every zoom press lands at that x with y 150.
		int zoomInX = GamepadHelper.getOrCreateInstance().getWidth() - 100
				- BitmapFactory.decodeResource(activity.getResources(), ResourceUtil.getDrawableId("gc_gamepad_zoom_in")).getWidth();
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);// 选中 A
		touch(view, MotionEvent.ACTION_UP, 100, 200);
		touch(view, MotionEvent.ACTION_DOWN, zoomInX, 150);// 缩小 A
		touch(view, MotionEvent.ACTION_DOWN, 120, 100);// 选中 B
		touch(view, MotionEvent.ACTION_UP, 120, 100);
		touch(view, MotionEvent.ACTION_DOWN, zoomInX, 150);// 缩小 B 一次
		hall.send(10011, null);
		idle(0);
		// A was pressed before B was chosen, yet one press on B gives exactly 0.8, which shows
		// that B's zoom starts from B's own size.
		assertEquals(0.8f, KeyMapStorage.loadMapping(KeyEvent.KEYCODE_BUTTON_B).getSize(), 0.001f);
	}

	@Test
	public void mousePointerMovesByStickAndClicksWithA() throws Exception {
		hall.send(10009, null);// 显示鼠标
		idle(0);
		// With the pointer showing, only A reaches the game; the stick event is taken up by the
		// pointer and produces no KeyState.
		hall.keys(new int[] { KeyEvent.KEYCODE_BUTTON_THUMBL, 0, 255, 0 }, new int[] { KeyEvent.KEYCODE_BUTTON_A, 1, 0, 0 });
		idle(0);
		assertEquals(1, keys.size());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, keys.get(0).getKeyCode());
		// 点击点在 40x40 鼠标图的右下方
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() + 40 + 10, keys.get(0).getXOffset());
		assertEquals(40, keys.get(0).getYOffset());

		hall.send(10009, null);// 隐藏鼠标：按键又送给游戏
		idle(0);
		// Once the pointer is hidden, B reaches the game as the second recorded key.
		hall.keys(new int[] { KeyEvent.KEYCODE_BUTTON_B, 1, 0, 0 });
		idle(0);
		assertEquals(KeyEvent.KEYCODE_BUTTON_B, keys.get(1).getKeyCode());
	}

	/** A pointer that a replaced helper left on screen closes at a touch once the helper is released. */
	@Test
	public void pointerLeftAfterReleaseClosesAtATouch() throws Exception {
		hall.send(10009, null);// 显示鼠标
		idle(0);
		GameInterface.initGamepad(activity);// 换掉手柄实例，鼠标还在
		// The handler of the replacing instance is kept so it can be put back on a new instance at
		// the end.
		Handler handler = GamepadHelper.getOrCreateInstance().getHandler();
		GamepadHelper.release();
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		// The pointer is a window added through the window manager; get() throws if no
		// MousePointer is there, which fails the test.
		View pointer = windows.getViews().stream().filter(v -> v instanceof MousePointer).findFirst().get();
		// The touch at (5,5) happens after release, and it must both remove the pointer window and
		// leave no current helper instance.
		touch(pointer, MotionEvent.ACTION_DOWN, 5, 5);
		assertFalse(windows.getViews().contains(pointer));
		assertNull(GamepadHelper.getCurrentInstance());
		GamepadHelper.getInstance(activity).setHandler(handler);// 同一进程里的下个测试还要用
	}

	@Test
	public void withoutGameHallOrItsServiceTheGameIsTold() {
		// Binding to the service action now fails: 10003 follows 10000, the connect-fail toast
		// shows, and the pad is not ready.
		shadowOf(activity.getApplication()).declareActionUnbindable(GamepadServiceStandIn.ACTION);
		GameInterface.initGamepad(activity);
		idle(3);
		assertEquals(Arrays.asList(10000, 10003), states);
		assertEquals(text("gc_gamepad_dialog_connect_fail"), ShadowToast.getTextOfLatestToast());
		assertFalse(GameInterface.isGamepadReady(activity));

		shadowOf(activity.getPackageManager()).removePackage(GamepadServiceStandIn.PACKAGE);
		GameInterface.initGamepad(activity);
		idle(3);
		assertEquals(text("gc_gamepad_dialog_connect_fail_gh"), ShadowToast.getTextOfLatestToast());
		// With the package removed, only the toast changes; no new state reaches the listener, so
		// the list stays at two.
		assertEquals(2, states.size());
	}

	@Test
	public void paysByGamepadOnlyWithItsPasswordWhenTheServerSaysPaid() throws Exception {
		// The server expects password "12" for pay id "PAY-7".
		GamepadEndpoints.passwords.put("PAY-7", "12");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);// 不能发短信，手柄已连接
		List<String> results = new ArrayList<String>();
		GameInterface.doBilling(activity, true, false, "003", null, (code, index, desc) -> results.add(code + " " + index));
		idle(1);
		assertTrue(shown("已连接智能手柄，可以通过手柄按键完成支付：A键->确认支付，B键->返回游戏") != null);

		hall.keys(new int[] { KeyEvent.KEYCODE_BUTTON_A, 1, 0, 0 });// A 键：确认支付
		waitFor(() -> edit() != null);// 要输入手柄支付密码
		// Pressing A sends one GamepadCharge request carrying the pad id as coId, and passes a
		// message to the hall as its first received entry.
		assertEquals(1, server.received("/portalone/GamepadCharge").size());
		assertEquals("PAD-7", server.received("/portalone/GamepadCharge").get(0).param("coId"));
		assertEquals("event 20001 PAD-7 0037", hall.received.get(0));// 骰子码交给游戏大厅
		hall.keys(new int[] { KeyEvent.KEYCODE_DPAD_UP, 1, 0, 0 }, new int[] { KeyEvent.KEYCODE_DPAD_LEFT, 1, 0, 0 });
		hall.keys(new int[] { KeyEvent.KEYCODE_BUTTON_START, 1, 0, 0 });// 手柄输入密码 12 后支付
		waitFor(() -> !results.isEmpty());
		// The server has not marked the order paid, so the correct password still gives result 2
		// with the binding toast.
		assertEquals(Arrays.asList("2 003"), results);
		assertEquals("手机付费失败，请进入大厅确认手柄与手机绑定关系后，重试！", ShadowToast.getTextOfLatestToast());
		StubServer.Request auth = server.received("/portalone/GamePadAuth").get(0);
		assertEquals("PAY-7", auth.param("cif"));
		// cpw must equal the password "12" encrypted by DesCrypto with this request's own trd
		// value as the key.
		assertEquals(DesCrypto.encryptToHex("12", auth.param("trd")), auth.param("cpw"));

		server.paid = true;
		// Even with paid set, a wrong password ("13") gives 2 and the code-check toast; only "12"
		// gives 1.
		assertEquals("2 003", payAgainWith("13", 2, results));
		assertEquals("支付码校验失败！", ShadowToast.getTextOfLatestToast());
		assertEquals("1 003", payAgainWith("12", 3, results));
	}

	/** Pays again from the pay view, typing the password on the screen; the result of this n-th order. */
	private String payAgainWith(String password, int n, List<String> results) throws Exception {
		shown("确 认 支 付").performClick();
		// n counts orders: the n-th press must have sent the n-th GamepadCharge request and shown
		// a password field.
		waitFor(() -> server.received("/portalone/GamepadCharge").size() == n && edit() != null);
		edit().setText(password);
		shown(text("gc_gamepad_confirm_pay")).performClick();
		waitFor(() -> results.size() == n);
		return results.get(n - 1);
	}

	private static View find(View v, Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		// The instanceof test sits in the loop condition, so leaves are checked only by the
		// predicate above.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), p);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first view of the dialogs showing that passes the test. */
	private static View shown(Predicate<View> p) {
		// Dialogs are searched in ShadowDialog's shown order, skipping closed ones; the first
		// match wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View found = d.isShowing() ? find(d.getWindow().getDecorView(), p) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View shown(String text) {
		return shown(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	private static EditText edit() {
		return (EditText) shown(v -> v instanceof EditText);
	}

	/** Waits for the SDK's requests to the server stand-in, which run on threads of their own. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of a 50 ms real sleep followed by idle(0), about five seconds in all;
		// the final assert fails the test on timeout.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void touch(View view, int action, int x, int y) {
		// Down time, event time and meta state are all 0; x and y are relative to the view
		// receiving the event.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
}
