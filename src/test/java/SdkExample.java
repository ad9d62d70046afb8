/*
 * Drives the SDK's public GameInterface through a whole session in Robolectric against StubServer,
 * and prints each callback and each dialog's text instead of asserting on them. The session covers
 * initialisation, the start dialog, a billing view, the activation and subscription queries, a
 * leaderboard score and view, gamepad connection and keys, screenshot sharing and the exit dialog.
 * The helpers always read ShadowDialog's latest dialog: shown and texts collect its text
 * depth-first, and click and find press the first TextView whose text matches exactly. idle moves
 * the main looper's clock one second per step. The loops that mix Thread.sleep with idling also
 * give work off the main thread real time.
 */
import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.leaderboard.api.GameLeaderboard;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.gamepad.api.KeyState;
import gamepad.GamepadServiceStandIn;
import server.StubServer;

/**
 * The SDK's example: calls GameInterface as a game would, against the server stand-in, and
 * prints what comes back. Run: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	/**
	 * Appends v's own text before its children's, in child order, and skips TextViews whose text
	 * is empty; buttons and edit fields count too, since they are TextViews.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Returns an empty list when no dialog exists yet or the latest one is closed, so printing it
	 * after a dismiss shows [].
	 */
	private static List<String> shown() {
		List<String> out = new ArrayList<String>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			texts(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	/**
	 * Presses the first exact match in depth-first order. With no dialog this throws
	 * NullPointerException, and with no match found.get(0) throws IndexOutOfBoundsException, which
	 * ends the run.
	 */
	private static void click(String text) {
		List<View> found = new ArrayList<View>();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, found);
		found.get(0).performClick();
	}

	private static void find(View v, String text, List<View> out) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), text, out);
			}
		}
	}

	/**
	 * Advances the main looper's clock one second at a time and runs whatever falls due in each
	 * second, so delays the SDK posts elapse without real waiting.
	 */
	private static void idle(int seconds) {
		for (int i = 0; i < seconds; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	@Test
	public void run() throws Exception {
		// The server starts before any SDK call so that every request below reaches it; it is
		// stopped only at the very end.
		StubServer server = StubServer.start();
		// The device's media player takes the app's sound files (as Play's device does).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		// setup() takes the activity through create, start and resume so that it can host the
		// SDK's dialogs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The login callback is registered before initializeApp, so any login result that
		// initialisation produces gets printed.
		GameInterface.setLoginCallback(activity, new GameInterface.ILoginCallback() {
			public void onResult(int resultCode, String userId, Object desc) {
				System.out.println("ILoginCallback.onResult " + resultCode + " " + userId + " " + desc);
			}
		});
		GameInterface.initializeApp(activity);
		idle(2);

		GameInterface.showStartDialog(activity, false, false, new GameInterface.ILaunchCallback() {
			public void onAnimationCompleted(boolean isMusicOn) {
				System.out.println("ILaunchCallback.onAnimationCompleted music=" + isMusicOn);
			}
		});
		System.out.println("start dialog: " + shown());
		click("进入游戏");
		// Fifteen seconds of looper time let whatever the click on 进入游戏 schedules run to its end
		// before billing starts.
		idle(15);

		GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
			public void onResult(int resultCode, String billingIndex, Object desc) {
				System.out.println("IPayCallback.onResult " + resultCode + " " + billingIndex + " " + desc);
			}
		};
		// The printed pay view is whichever dialog is latest two looper seconds after the request
		// for billing index "003".
		GameInterface.doBilling(activity, true, false, "003", null, payCallback);
		idle(2);
		System.out.println("pay view: " + shown());
		// Each press goes to whichever dialog is latest at that moment, so the second press may
		// reach a different dialog from the first.
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowDialog.getLatestDialog().onBackPressed();
		idle(1);

		System.out.println("getActivateFlag(001) = " + GameInterface.getActivateFlag("001"));
		System.out.println("getSubscribeState(000000000001) = " + GameInterface.getSubscribeState("000000000001"));
		System.out.println("getGamePlayerAuthState() = " + GameInterface.getGamePlayerAuthState());

		if (LoginManager.getActiveUser() == null) {
			// No account server logs a player in here: the player as its answer would be.
			XmlNode user = new XmlNode("userinfo");
			user.set("uid", "1001");
			user.set("identityid", "1001");
			user.set("ub", "token-1001");
			LoginManager.getInstance().setPrimaryUser(user);
		}
		GameInterface.initializeLeaderboard(activity, null, null, "600001");
		GameInterface.commitScore(activity, 300, new GameLeaderboard.ISimpleCallback() {
			public void onSuccess(String message) {
				System.out.println("ISimpleCallback.onSuccess " + message);
			}

			public void onFailure(String message) {
				System.out.println("ISimpleCallback.onFailure " + message);
			}
		});
		// Ten rounds of a 100 ms real sleep plus one looper second come to about one second of
		// real time and ten of looper time, so work off the main thread can finish and post its
		// result.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			idle(1);
		}
		GameInterface.showLeaderboard(activity);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			idle(1);
		}
		System.out.println("leaderboard: " + shown());
		ShadowDialog.getLatestDialog().dismiss();
		// Gamepad: the Game Hall's gamepad service (stand-in) holds one gamepad.
		GamepadServiceStandIn hall = GamepadServiceStandIn.install(activity.getApplication());
		hall.attach("PAD-1", "PAY-1", 80);
		GameInterface.setConnectionListener(new Gamepad.GamepadConnectionListener() {
			public void onConnectionState(int state) {
				System.out.println("GamepadConnectionListener.onConnectionState " + state);
			}
		});
		GameInterface.setGamepadCallback(new Gamepad.GamepadCallback() {
			public void onKeyStates(KeyState[] keys) {
				for (KeyState k : keys) {
					System.out.println("GamepadCallback key " + k.getKeyCode() + " state " + k.getKeyState() + " at "
							+ k.getXOffset() + "," + k.getYOffset());
				}
			}
		});
		// The joystick radius and both listeners are set before initGamepad, so the connection
		// state and key events that follow reach them.
		GameInterface.setJoyStickRadius(60, 60);
		GameInterface.initGamepad(activity);
		idle(3);
		System.out.println("isGamepadReady = " + GameInterface.isGamepadReady(activity) + ", getGamepadId = "
				+ GameInterface.getGamepadId(activity) + ", getGamepadBattery = " + GameInterface.getGamepadBattery(activity));
		// Two key reports are pushed through the service; the looper second after them lets the
		// gamepad callback print them.
		hall.keys(new int[] { KeyEvent.KEYCODE_BUTTON_A, 1, 0, 0 }, new int[] { KeyEvent.KEYCODE_BUTTON_THUMBL, 0, 255, 128 });
		idle(1);
		// A 240x400 bitmap filled with one opaque colour is written as PNG into the cache
		// directory, so doScreenShotShare is given a real file Uri to read.
		File shot = new File(activity.getCacheDir(), "screenshot.png");
		Bitmap picture = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		GameInterface.doScreenShotShare(activity, Uri.fromFile(shot));
		// Polls up to 200 times with 50 ms sleeps, about ten seconds, until 短信分享 is shown. If it
		// never appears the loop just ends, and the click below then fails.
		for (int i = 0; i < 200 && !shown().contains("短信分享"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("screenshot share: " + shown());
		click("短信分享");
		// getNextStartedActivity takes the Intent that the click started; Robolectric records it
		// rather than launching another app.
		Intent sms = Shadows.shadowOf(activity).getNextStartedActivity();
		System.out.println("handed to " + sms.getAction() + " " + sms.getData() + " sms_body=" + sms.getStringExtra("sms_body"));
		ShadowDialog.getLatestDialog().dismiss();

		GameInterface.exit(activity, new GameInterface.GameExitCallback() {
			public void onConfirmExit() {
				System.out.println("GameExitCallback.onConfirmExit");
			}

			public void onCancelExit() {
				System.out.println("GameExitCallback.onCancelExit");
			}
		});
		System.out.println("exit dialog: " + shown());
		// The exit dialog is left through 返回 before exitApp shuts the SDK down and the server is
		// stopped.
		click("返回");
		GameInterface.exitApp();
		server.stop();
	}
}
