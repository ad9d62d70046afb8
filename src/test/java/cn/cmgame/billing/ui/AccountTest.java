package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import cn.cmgame.sdk.util.DataStore;
import server.AccountEndpoints;
import server.AccountEndpoints.Account;
import server.BillingEndpoints;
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
		// A fresh device: the stores DataStore keeps open are those of an earlier test.
		DataStore.release();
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
		BillingEndpoints.loginRule = "3";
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
		shown(text).performClick();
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
	void logInAgain(String password, boolean auto) {
		waitFor("start dialog gone", () -> find("和游戏账号登录") == null);
		openLogin();
		type("请输入密码", password);
		if (auto) {
			click("自动登录");
		}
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
		logInAgain("abc123", false);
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
		logInAgain("mail123", true);
		assertEquals(MAIL, LoginManager.getInstance().getSecondaryUser().get("name"));

		// Auto login: the next start logs in by itself after its countdown.
		waitFor("start dialog gone", () -> find("和游戏账号登录") == null);
		LoginManager.getInstance().setSecondaryUser(null);
		openLogin();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitFor("auto login", () -> server.received("/access/login").size() == 2
				&& LoginManager.getInstance().getSecondaryUser() != null);
		assertEquals(MAIL, LoginManager.getInstance().getSecondaryUser().get("name"));
		assertEquals(PHONE, LoginManager.getInstance().getSecondaryUser().get("tel"));
	}

	@Test
	public void wrongPasswordEmptyFieldAndWrongSmsCodeShowTheMessageAndStay() {
		accounts.add(PHONE, "abc123");
		openLogin();
		click("登录");
		toast("请输入账号名称");
		type("请输入手机/邮箱/个性账号", PHONE);
		type("请输入密码", "wrong1");
		click("登录");
		toast("账号或密码错误，请重新输入");
		assertNotNull(find("请输入手机/邮箱/个性账号"));

		click("使用短信验证码登录");
		type("请输入手机号码", PHONE);
		click("获取验证码");
		type("请输入验证码", "0000000");
		click("登录");
		toast("验证码错误，请重新输入验证码");
		type("请输入验证码", code(PHONE));
		click("登录");
		waitFor("logged in", () -> find("请输入验证码") == null);
		assertEquals(PHONE, LoginManager.getInstance().getSecondaryUser().get("name"));
	}

	@Test
	public void retrieveAndResetPasswordThenLogInWithTheNewOne() {
		accounts.add(PHONE, "abc123");
		openLogin();
		type("请输入手机/邮箱/个性账号", PHONE);
		click("找回密码");
		click("短信找回");
		type("请输入收到的验证码", code(PHONE));
		type("请输入6-18位数字或字母", "new45");
		click("确定");
		toast("密码必须由6-18位数字或字母构成");
		type("请输入6-18位数字或字母", "new456");
		click("确定");
		toast("重置密码成功");
		waitFor("logged in", () -> server.received("/access/login").size() == 1 && find("确定") == null);
		assertEquals("new456", accounts.find(PHONE).password);
		assertEquals(PHONE, LoginManager.getInstance().getSecondaryUser().get("name"));
	}

	/** The shown image made from this drawable. */
	View image(final String name) {
		final int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
		final Object state = activity.getResources().getDrawable(id).getConstantState();
		waitFor("image " + name, () -> findImage(state) != null);
		return findImage(state);
	}

	View findImage(Object state) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View v = d.isShowing() ? findImage(d.getWindow().getDecorView(), state) : null;
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static View findImage(View v, Object state) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
				&& ((ImageView) v).getDrawable().getConstantState() == state) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findImage(((ViewGroup) v).getChildAt(i), state);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void userCenterNicknameBindingPayPasswordAndLogout() {
		accounts.add("xiake01", "mail123");
		for (int i = 1; i <= 4; i++) {
			accounts.activities.add(new String[] { "活动" + i, "", "9", "2", "" });
		}
		final List<String> pay = new ArrayList<String>();
		GameInterface.doBilling(activity, true, false, "004", null, new GameInterface.IPayCallback() {
			public void onResult(int code, String index, Object desc) {
				pay.add(code + " " + index);
			}
		});
		// Not logged in: the account icon opens the login view, then the user center.
		image("gc_user_center").performClick();
		type("请输入手机/邮箱/个性账号", "xiake01");
		type("请输入密码", "mail123");
		click("登录");
		waitFor("logged in", () -> find("请输入密码") == null);
		image("gc_user_center").performClick();
		shown("个性帐号：xiake01");
		shown("活动4");

		image("gc_center_edit").performClick();
		((EditText) shown("")).setText("侠客");
		image("gc_center_save").performClick();
		shown("侠客");
		assertEquals("侠客", accounts.find("xiake01").nickname);

		// The last "绑定" is the mail's, then only the phone's is left.
		click("绑定");
		type("邮箱地址", MAIL);
		click("下一步");
		click("获取验证码");
		type("请输入收到的验证码", code(MAIL));
		click("确定");
		shown("邮箱：" + MAIL);
		click("绑定");
		type("手机号码", PHONE);
		click("下一步");
		click("获取验证码");
		type("请输入收到的验证码", code(PHONE));
		click("确定");
		shown("手机号：" + PHONE);
		Account acc = accounts.find("xiake01");
		assertEquals(PHONE + " " + MAIL, acc.tel + " " + acc.mail);

		click("安全设置");
		click("启用");
		toast("启用密码支付设置成功");
		assertEquals("1", acc.pwdpay);
		shown("关闭");
		List<View> fields = new ArrayList<View>();
		all(find("保存修改").getRootView(), "请输入6-18位数字或字母", fields);
		((EditText) fields.get(0)).setText("mail123");
		((EditText) fields.get(1)).setText("mail456");
		click("保存修改");
		toast("修改密码成功");
		assertEquals("mail456", acc.password);

		click("退出账号");
		click("确定");
		waitFor("logged out", () -> !pay.isEmpty());
		assertEquals("[3 004]", pay.toString());
		assertEquals("", acc.ub);
		shown("请输入手机/邮箱/个性账号");
	}

	static void all(View v, String hint, List<View> out) {
		if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all(((ViewGroup) v).getChildAt(i), hint, out);
			}
		}
	}

	@Test
	public void gameLoginCallbackGetsTheResultCodes() {
		accounts.add(PHONE, "abc123");
		// A device without SIM: the number login cannot run, the game hears 11.
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		GameInterface.initializeApp(activity);
		waitFor("login result", () -> !loginResults.isEmpty());
		assertEquals("[11 null]", loginResults.toString());

		// The login rule "2" (fetched by the start dialog) shows the login view at the next start;
		// an account login there gives 2 with the user's identity.
		BillingEndpoints.loginRule = "2";
		GameInterface.showStartDialog(activity, false, false, null);
		waitFor("rule", () -> "2".equals(LoginManager.getInstance().getLoginRule()));
		GameInterface.initializeApp(activity);
		type("请输入手机/邮箱/个性账号", PHONE);
		type("请输入密码", "abc123");
		click("登录");
		waitFor("login result", () -> loginResults.size() == 3);
		assertEquals("[11 null, 11 null, 2 " + accounts.find(PHONE).identityid + "]", loginResults.toString());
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
