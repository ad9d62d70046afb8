package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.sdk.util.XmlDom;
import server.AccountEndpoints.Account;
import server.BillingEndpoints;

/**
 * The account jobs from the buttons of the views that do them, against the server stand-in:
 * register, log in, passwords, pay password, binding, the user center, and what the game's
 * ILoginCallback hears.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends PlayerTest {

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

	/** From the start dialog: a new mail account, then its second step binds PHONE to it. */
	void registerByMailAndBindPhone() {
		openLogin();
		click("注册");
		click("使用邮箱注册");
		type("请输入注册邮箱", MAIL);
		type("请输入6-18位数字或字母", "mail123");
		click("确定");
		whole("暂不绑定");
		whole("确定");
		type("请输入移动手机号码", PHONE);
		click("获取验证码");
		type("请输入收到的验证码", code(PHONE));
		click("确定");
		waitFor("phone bound", () -> PHONE.equals(accounts.find(MAIL).tel) && find("确定") == null);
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
		registerByMailAndBindPhone();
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
	public void mailRegisterWithTheSimLoggedInBindsTheMailAccount() {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
		accounts.numbers.put("460001234567890", "13900139000");
		LoginManager.getInstance().login();
		waitFor("number login", () -> LoginManager.getInstance().getPrimaryUser() != null);
		registerByMailAndBindPhone();
		assertEquals("13900139000", accounts.find("13900139000").tel);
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

	@Test
	public void userCenterNicknameBindingPayPasswordAndLogout() {
		accounts.add("xiake01", "mail123");
		for (int i = 1; i <= 4; i++) {
			accounts.activities.add(new String[] { "活动" + i, "", "9", "2", "" });
		}
		payViewLoggedIn("xiake01", "mail123");
		image("gc_user_center").performClick();
		shown("个性帐号：xiake01");
		shown("活动4");

		image("gc_center_edit").performClick();
		((EditText) shown("")).setText("侠客");
		image("gc_center_save").performClick();
		waitFor("nickname shown", () -> find("侠客") != null && !(find("侠客") instanceof EditText));
		assertEquals("侠客", accounts.find("xiake01").nickname);

		// The last "绑定" is the mail's, then only the phone's is left.
		click("绑定");
		type("邮箱地址", MAIL);
		click("下一步");
		click("获取验证码");
		type("请输入收到的验证码", code(MAIL));
		click("确定");
		shown("邮箱：" + MAIL);
		bindPhone();
		shown("手机号：" + PHONE);
		Account acc = accounts.find("xiake01");
		assertEquals(PHONE + " " + MAIL, acc.tel + " " + acc.mail);

		click("安全设置");
		click("启用");
		toast("启用密码支付设置成功");
		assertEquals("1", acc.pwdpay);
		shown("关闭");
		List<EditText> fields = edits("请输入6-18位数字或字母");
		fields.get(0).setText("mail123");
		fields.get(1).setText("mail456");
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
	/** What an account login through the game's login() leaves, a kept user with no kept number, lets the next login in. */
	@Test
	public void accountLoginWithAKeptUserAndNoKeptNumber() {
		accounts.add(PHONE, "abc123");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginManager.getInstance().saveLocalUser(XmlDom.parseXml("<userinfo><isblackuser>false</isblackuser></userinfo>"));
		openLogin();
		type("请输入手机/邮箱/个性账号", PHONE);
		type("请输入密码", "abc123");
		click("登录");
		waitFor("logged in", () -> find("请输入密码") == null);
		assertEquals(PHONE, LoginManager.getInstance().getSecondaryUser().get("name"));
	}
	@Test
	public void gameLoginCallbackGetsTheResultCodes() {
		accounts.add(PHONE, "abc123");
		// The start's number login (SIM ready, no IMSI) cannot send its message: the game hears 11.
		waitFor("start login result", () -> !loginResults.isEmpty());
		assertEquals("[11 null]", loginResults.toString());
		loginResults.clear();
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
}
