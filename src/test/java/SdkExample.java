import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.cmgame.billing.api.GameInterface;
import server.StubServer;

/**
 * The SDK's example: calls GameInterface as a game would, against the server stand-in, and
 * prints what comes back. Run: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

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

	private static List<String> shown() {
		List<String> out = new ArrayList<String>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			texts(d.getWindow().getDecorView(), out);
		}
		return out;
	}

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

	private static void idle(int seconds) {
		for (int i = 0; i < seconds; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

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
		idle(15);

		GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
			public void onResult(int resultCode, String billingIndex, Object desc) {
				System.out.println("IPayCallback.onResult " + resultCode + " " + billingIndex + " " + desc);
			}
		};
		GameInterface.doBilling(activity, true, false, "003", null, payCallback);
		idle(2);
		System.out.println("pay view: " + shown());
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowDialog.getLatestDialog().onBackPressed();
		idle(1);

		System.out.println("getActivateFlag(001) = " + GameInterface.getActivateFlag("001"));
		System.out.println("getSubscribeState(000000000001) = " + GameInterface.getSubscribeState("000000000001"));
		System.out.println("getGamePlayerAuthState() = " + GameInterface.getGamePlayerAuthState());

		GameInterface.exit(activity, new GameInterface.GameExitCallback() {
			public void onConfirmExit() {
				System.out.println("GameExitCallback.onConfirmExit");
			}

			public void onCancelExit() {
				System.out.println("GameExitCallback.onCancelExit");
			}
		});
		System.out.println("exit dialog: " + shown());
		click("返回");
		GameInterface.exitApp();
		server.stop();
	}
}
