package cn.cmgame.gamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.gamepad.api.KeyState;
import cn.cmgame.sdk.util.ResourceUtil;
import gamepad.GamepadServiceStandIn;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
	private StubServer server;
	private Activity activity;
	private GamepadServiceStandIn hall;
	private final List<Integer> states = new ArrayList<Integer>();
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
		idle(3);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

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

		hall.lowBattery(15);
		idle(0);
		assertEquals(15, GameInterface.getGamepadBattery(activity));
		assertEquals(text("gc_gamepad_dialog_low_battery"), ShadowToast.getTextOfLatestToast());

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
		touch(view, MotionEvent.ACTION_DOWN, 300, 110);// 竖屏时 A 键的默认位置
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

	@Test
	public void mousePointerMovesByStickAndClicksWithA() throws Exception {
		hall.send(10009, null);// 显示鼠标
		idle(0);
		hall.keys(new int[] { KeyEvent.KEYCODE_BUTTON_THUMBL, 0, 255, 0 }, new int[] { KeyEvent.KEYCODE_BUTTON_A, 1, 0, 0 });
		idle(0);
		assertEquals(1, keys.size());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, keys.get(0).getKeyCode());
		// 点击点在 40x40 鼠标图的右下方
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() + 40 + 10, keys.get(0).getXOffset());
		assertEquals(40, keys.get(0).getYOffset());

		hall.send(10009, null);// 隐藏鼠标：按键又送给游戏
		idle(0);
		hall.keys(new int[] { KeyEvent.KEYCODE_BUTTON_B, 1, 0, 0 });
		idle(0);
		assertEquals(KeyEvent.KEYCODE_BUTTON_B, keys.get(1).getKeyCode());
	}

	@Test
	public void withoutGameHallOrItsServiceTheGameIsTold() {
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
		assertEquals(2, states.size());
	}

	private static void touch(View view, int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
}
