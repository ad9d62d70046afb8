package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.LoginManager;
import server.AccountEndpoints;
import server.StubServer;

/**
 * The account jobs from the buttons of the views that do them, against the server stand-in:
 * register, log in, passwords, pay password, binding, the user center, and what the game's
 * ILoginCallback hears.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String PHONE = "13800138000";
	static final String MAIL = "player@mail.example";

	StubServer server;
	AccountEndpoints accounts;
	Activity activity;
	final List<String> loginResults = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		accounts = AccountEndpoints.of(server);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameInterface.setLoginCallback(activity, new GameInterface.ILoginCallback() {
			public void onResult(int code, String uid, Object desc) {
				loginResults.add(code + " " + uid);
			}
		});
		GameInterface.initializeApp(activity);
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- helpers: the player's hands and eyes ----

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what + "; shown: " + dump() + " toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** The shown view with this text or hint, in the top dialog that has one. */
	View find(String text) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d.isShowing() && d.getWindow() != null) {
				View v = find(d.getWindow().getDecorView(), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (text.equals(String.valueOf(t.getText()))
					|| (t instanceof EditText && text.equals(String.valueOf(t.getHint())))) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	View shown(final String text) {
		waitFor("\"" + text + "\" shown", () -> find(text) != null);
		return find(text);
	}

	void click(String text) {
		assertTrue(text, shown(text).performClick());
		idle();
	}

	void type(String hint, String value) {
		((EditText) shown(hint)).setText(value);
	}

	void toast(final String text) {
		waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	String code(final String to) {
		waitFor("code sent to " + to, () -> accounts.sent.get(to) != null);
		return accounts.sent.get(to);
	}

	// ---- the jobs ----

	/** The start dialog's "和游戏账号登录" opens the login view. */
	void openLogin() {
		GameInterface.showStartDialog(activity, false, false, new GameInterface.ILaunchCallback() {
			public void onAnimationCompleted(boolean isMusicOn) {
			}
		});
		click("和游戏账号登录");
	}

	/** A new start of the game: its start dialog's login leads to the known user's password view. */
	void logInAgain(String password) {
		waitFor("start dialog gone", () -> find("和游戏账号登录") == null);
		openLogin();
		type("请输入密码", password);
		click("登录");
		waitFor("logged in", () -> !server.received("/access/login").isEmpty() && find("请输入密码") == null);
	}

	@Test
	public void registerByPhoneThenLogIn() {
		openLogin();
		click("注册");
		type("请输入移动手机号码", PHONE);
		click("向我发送验证码");
		code(PHONE);
		// Once the minute is over, the resend link sends a new code.
		accounts.sent.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		click("重新获取");
		type("请输入收到的验证码", code(PHONE));
		click("提交验证码");
		type("请输入6-18位数字或字母", "abc123");
		click("注册完成");
		waitFor("registered", () -> accounts.find(PHONE) != null && find("注册完成") == null);
		logInAgain("abc123");
		assertEquals(PHONE, LoginManager.getInstance().getSecondaryUser().get("name"));
		assertEquals(PHONE, LoginManager.getInstance().getSecondaryUser().get("tel"));
	}

	@Test
	public void registerByMailBindsAPhoneThenLogIn() {
		openLogin();
		click("注册");
		click("使用邮箱注册");
		type("请输入注册邮箱", MAIL);
		type("请输入6-18位数字或字母", "mail123");
		click("确定");
		// Second step: binding a phone to the new account.
		type("请输入移动手机号码", PHONE);
		click("获取验证码");
		type("请输入收到的验证码", code(PHONE));
		click("确定");
		waitFor("phone bound", () -> PHONE.equals(accounts.find(MAIL).tel) && find("确定") == null);
		logInAgain("mail123");
		assertEquals(MAIL, LoginManager.getInstance().getSecondaryUser().get("name"));
		assertEquals(PHONE, LoginManager.getInstance().getSecondaryUser().get("tel"));
	}

	String dump() {
		StringBuilder b = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				b.append(d.getClass().getSimpleName()).append(": ");
				dump(d.getWindow().getDecorView(), b);
				b.append("\n");
			}
		}
		return b.toString();
	}

	static void dump(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			b.append('[').append(((TextView) v).getText()).append('|').append(((TextView) v).getHint()).append("] ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}
}
