/*
 * Robolectric tests of the billing SDK's GameInterface.doBilling against a StubServer. Each test
 * sets a charge item's policy and the config's charge_policy to choose an SMS or an HTTP route. It
 * then works the pay dialog by its visible texts and checks what reaches IPayCallback, recorded as
 * "code index" strings in results. Much of the SDK's work arrives on the main looper or on its own
 * threads, so idle, await and awaitPicture advance the looper and poll. The stub's received
 * requests and the SMS shadow's last message show which route ran.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.internal.SubscribeManager;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.XmlDom;
import server.AccountEndpoints;
import server.BillingEndpoints;
import server.PayEndpoints;
import server.StubServer;

/** The pay job: GameInterface.doBilling through each route of the pay view to IPayCallback. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * A new stub per test; tests set its paid flag and count the requests it received by path.
	 */
	private StubServer server;
	private Activity activity;
	/**
	 * Filled by callback; pay and orderPackage clear it before each order.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		server = StubServer.start();
		// A plain Activity hosts the SDK's dialogs.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fresh device: the stores DataStore keeps open are those of an earlier test.
		DataStore.release();
		GameInterface.initializeApp(activity);
		// Clears the shadow's last SMS, so lastSms() stays null until this test sends one.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Each test starts with no SMS spending in the limit's cycle.
		LoginManager.getInstance().saveSmsMoneyLimit("0", false);
		// The channel status list is filled after initializeApp; orders placed before that would
		// run without channels.
		await(() -> !BillingManager.getInstance().getChannelStatusList().isEmpty());
	}

	@After
	public void stop() {
		server.stop();
	}

	// ---- SMS routes -------------------------------------------------------------------------

	@Test
	public void smsOrderIsPaidOnlyWhenThePlatformConfirmsIt() throws Exception {
		// With payconfirm set, the SMS is sent only after the second confirmation.
		BillingManager.getInstance().getChargeConfig().set("payconfirm", "1");
		pay("001", "1", false);
		click("确 认 支 付");
		assertNotNull(find("本次支付将以短信方式扣取话费，是否确认支付？"));
		click("取消");
		assertNull(lastSms());
		click("确 认 支 付");
		click("确认");
		await(() -> lastSms() != null);
		ShadowSmsManager.TextSmsParams sms = lastSms();
		assertEquals(BillingManager.getInstance().getGameInfo().get("usr-buy-smscode"), sms.getDestinationAddress());
		// The platform never says it was sent: with channel status 1 the timeout is a failure,
		// and the view offers paying through another number.
		idle(36000);
		assertTrue(results.isEmpty());
		assertNotNull(find("获取短信验证码"));

		// The second order uses policy 2: it requests a third-party session once before its SMS,
		// and reporting that SMS sent gives code 1.
		pay("001", "2", false);
		click("确 认 支 付");
		click("确认");
		// The check compares by reference, so it waits for a new message rather than the first one
		// still held.
		await(() -> lastSms() != sms);
		assertEquals(1, server.received("/portalone/GetThirdPartySession").size());
		confirmSms();
		assertResult("1 001");
	}

	@Test
	public void captchaIsCheckedBeforeTheSms() throws Exception {
		pay("002", "3", false);
		click("确 认 支 付");
		awaitToast("图形验证码验证失败");
		// reset clears the latest toast, so awaitToast waits for a new toast with the same text
		// instead of matching the old one.
		ShadowToast.reset();
		type(0, "0000");
		click("确 认 支 付");
		// The wrong answer is checked on the server once and refused before any SMS.
		await(() -> server.received("/portalone/CheckPicVerifyCode").size() == 1);
		awaitToast("图形验证码验证失败");
		assertNull(lastSms());
		// A new picture replaces the one answered wrongly.
		awaitPicture(2);
		type(0, PayEndpoints.lastCaptcha);
		click("确 认 支 付");
		await(() -> lastSms() != null);
		confirmSms();
		assertResult("1 002");
	}

	// ---- HTTP routes ------------------------------------------------------------------------

	@Test
	public void httpChargeIsPaidOnlyWhenTheServerSaysSo() throws Exception {
		pay("001", "1", true);
		click("确 认 支 付");
		await(() -> !results.isEmpty());
		assertResult("2 001");
		server.paid = true;
		pay("001", "1", true);
		click("确 认 支 付");
		await(() -> !results.isEmpty());
		assertResult("1 001");
		assertNull(lastSms());

		// A one-time purchase paid once answers at once the next time.
		results.clear();
		BillingManager.getInstance().getChargeConfig().set("charge_policy", "1");
		GameInterface.doBilling(activity, false, 1, "006", null, callback);
		click("确 认 支 付");
		await(() -> !results.isEmpty());
		// The count from the first order shows that the repeat is answered without a new
		// securityCharge request.
		int charges = server.received("/portalone/securityCharge").size();
		results.clear();
		GameInterface.doBilling(activity, false, 1, "006", null, callback);
		assertResult("1 006");
		assertEquals(charges, server.received("/portalone/securityCharge").size());

		// The portal refuses HTTP charges for this number: the order goes by SMS instead.
		server.paid = false;
		PayEndpoints.refusal = "200058";
		pay("003", "1", true);
		click("确 认 支 付");
		await(() -> lastSms() != null);
		assertTrue(results.isEmpty());
	}

	@Test
	public void wrongCodesArePromptedAgain() throws Exception {
		server.paid = true;
		pay("002", "3", true);
		// Policy 3 over HTTP shows a picture code; the wrong answer goes out in the charge request
		// itself, so securityCharge counts 1 while no result arrives.
		awaitPicture(1);
		type(0, "1234");
		click("确 认 支 付");
		await(() -> server.received("/portalone/securityCharge").size() == 1);
		awaitToast("图形验证码验证失败");
		assertTrue(results.isEmpty());

		pay("001", "5", true);
		// Policy 5 takes a phone number in field 0, then a code sent to it. Confirming empty only
		// prompts; the wrong code is the second securityCharge request.
		type(0, "13800138000");
		click("获取短信验证码");
		await(() -> find("请输入验证码") != null);
		click("确 认 支 付");
		awaitToast("请输入您收到的短信验证码！");
		type(0, "000000");
		click("确 认 支 付");
		await(() -> server.received("/portalone/securityCharge").size() == 2);
		awaitToast("短信验证码验证失败");
		// The right code is the one AccountEndpoints recorded as sent to that number.
		type(0, AccountEndpoints.of(server).sent.get("13800138000"));
		click("确 认 支 付");
		await(() -> !results.isEmpty());
		assertResult("1 001");
	}

	@Test
	public void passwordRouteLogsInBeforeCharging() throws Exception {
		login();
		server.paid = true;
		pay("002", "4", true);
		// Neither "12345" nor "wrong99" passes the local check, so neither reaches securityCharge;
		// "abc123" is the account's password from login().
		type(0, "12345");
		click("确 认 支 付");
		awaitToast("密码输入有误，请输入6-20的数字或字母！");
		ShadowToast.reset();
		type(0, "wrong99");
		click("确 认 支 付");
		awaitToast("密码输入有误，请输入6-20的数字或字母！");
		assertTrue(server.received("/portalone/securityCharge").isEmpty());
		type(0, "abc123");
		click("确 认 支 付");
		await(() -> !results.isEmpty());
		assertResult("1 002");

		// By SMS: the password login and a session first, then the order.
		pay("003", "4", false);
		type(0, "abc123");
		click("确 认 支 付");
		await(() -> lastSms() != null);
		assertEquals(2, server.received("/portalone/GetThirdPartySession").size());
		confirmSms();
		assertResult("1 003");
	}

	@Test
	public void tipsRowHoldsItsHeadingAndHidesTheTips() throws Exception {
		pay("004", "1", false);
		TextView heading = (TextView) find("温馨提示");
		assertTrue(heading.getHeight() >= heading.getLineHeight());
		// The toggle is found by layout position: the first child of the second child of the
		// heading's grandparent. A change to that layout breaks the lookup before any assertion.
		View toggle = ((ViewGroup) ((ViewGroup) heading.getParent().getParent()).getChildAt(1)).getChildAt(0);
		View tel = find("客服电话:4000000000");
		assertTrue(tel.isShown());
		toggle.performClick();
		assertFalse(tel.isShown());
	}

	@Test
	public void safeChargeRuleOfTheServerChoosesTheRoute() throws Exception {
		// The config's policy 1 holds until the login fetches the rule: a default cpolicy 3.
		BillingEndpoints.defaultChargeRule = "3";
		assertEquals("1", BillingManager.findChargeItem("002").get("policy"));
		login();
		// Once the login has fetched the rule, the item's policy becomes 3, and doBilling then
		// asks for a picture code.
		await(() -> "3".equals(BillingManager.findChargeItem("002").get("policy")));
		GameInterface.doBilling(activity, false, 2, "002", null, callback);
		await(() -> find("请输入图形验证码") != null);
		assertEquals(1, server.received("/normandie/querySafechargeRule").size());
	}

	// ---- package, free props, redeem code --------------------------------------------------

	@Test
	public void packageOrderGives4OnlyWhenTheServerSaysSubscribed() throws Exception {
		login();
		// The SMS is never confirmed: the order counts as sent, but the re-check finds no package.
		orderPackage("003");
		assertNotNull(lastSms());
		// 21 s of looper time pass with no report that the SMS was sent.
		idle(21000);
		awaitRecheck();
		assertResult("2 003");

		orderPackage("004");
		assertNotNull(lastSms());
		confirmSms();
		// The package is marked subscribed after the SMS is reported, so the recheck finds it and
		// gives 4.
		PayEndpoints.subscribed.add(PayEndpoints.PACKAGE_ID);
		awaitRecheck();
		assertResult("4 004");
	}

	@Test
	public void packageOrderOverHttpGives4OnceThePortalSubscribes() throws Exception {
		login();
		// The login's game player auth: the monthly package, not subscribed.
		await(() -> GameInterface.getGamePlayerAuthState() == 2);
		BillingManager.getInstance().getChargeConfig().set("charge_policy", "1");
		orderPackage("005");
		// With paid off, the first subscribe request fails with a toast and no result; the second,
		// with paid on, subscribes the package.
		await(() -> !server.received("/portalone/securitySubscribe").isEmpty());
		awaitToast("订购失败，请稍后重试！");
		assertTrue(results.isEmpty());
		server.paid = true;
		click("订购游戏包月享免费");
		click("订购");
		await(() -> !results.isEmpty());
		assertResult("4 005");
		assertTrue(PayEndpoints.subscribed.contains(PayEndpoints.PACKAGE_ID));
		// A new login refreshes the player auth state from 2 to 1.
		LoginManager.getInstance().login();
		await(() -> GameInterface.getGamePlayerAuthState() == 1);
	}

	@Test
	public void subscribersTakeTheirFreeProps() throws Exception {
		login();
		pay("005", "1", false);
		await(() -> !server.received("/props/queryPayment").isEmpty());
		idle(100);
		// Without the package, the payment query shows no take-now button; once subscribed, the
		// same order shows it and gives 1 with no SMS.
		assertNull(find("立即领取"));
		PayEndpoints.subscribed.add(PayEndpoints.PACKAGE_ID);
		pay("005", "1", false);
		await(() -> find("立即领取") != null);
		click("立即领取");
		await(() -> !results.isEmpty());
		assertResult("1 005");
		assertNull(lastSms());
	}

	@Test
	public void redeemCodeTheServerKnowsIsAccepted() throws Exception {
		// The code is one the server issued: the test's own call gives it.
		PayEndpoints.coupons.put("GIFT2026", "");
		login();
		pay("006", "1", false);
		await(() -> find("使用兑换码") != null);
		click("使用兑换码");
		// lastCaptcha is set once the picture is served; field 0 takes the redeem code and field 1
		// the picture answer.
		await(() -> PayEndpoints.lastCaptcha != null);
		type(0, "NOSUCH1");
		type(1, PayEndpoints.lastCaptcha);
		click("确定");
		await(() -> find("兑换码输入错误，请重新输入") != null);
		assertTrue(results.isEmpty());
		// The form is built again with a new picture.
		await(() -> server.received("/portalone/GetPicVerifyCode").size() == 2);
		idle(100);
		type(0, "GIFT2026");
		type(1, PayEndpoints.lastCaptcha);
		click("确定");
		await(() -> !results.isEmpty());
		awaitToast("您已经成功兑换5000金币道具");
		assertResult("1 006");
	}

	/** The number login a previous start left: the code's own post-login steps run. */
	private void login() throws Exception {
		// The stub's account carries the same uid, ub, identityid and tel as the XML given to
		// setPrimaryUser, so the login matches it.
		AccountEndpoints.Account account = new AccountEndpoints.Account();
		account.uid = "u1";
		account.ub = "b1";
		account.identityid = "i1";
		account.tel = "13800138000";
		account.password = "abc123";
		AccountEndpoints.of(server).accounts.add(account);
		LoginManager.getInstance().setPrimaryUser(XmlDom.parseXml("<userinfo><uid>u1</uid><ub>b1</ub><identityid>i1</identityid>"
				+ "<name>玩家</name><tel>13800138000</tel><registermode>0</registermode><pwdpay>0</pwdpay></userinfo>"));
		LoginManager.getInstance().login();
		idle(1000);
		// The post-login steps end with a subscribeAuth request; waiting for it keeps the auth
		// state settled before a test orders.
		await(() -> !server.received("/game/subscribeAuth").isEmpty());
		idle(100);
	}

	/** Orders the package the pay view of a one-time item offers, by SMS. */
	private void orderPackage(String index) throws Exception {
		results.clear();
		GameInterface.doBilling(activity, false, 1, index, null, callback);
		await(() -> find("订购游戏包月享免费") != null);
		click("订购游戏包月享免费");
		click("订购");
	}

	/** The subscription is checked again 5 s after the order, the result given after 10 s. */
	private void awaitRecheck() throws Exception {
		// before is read first, so only a subscribeAuth request after the order counts, and the
		// state must also have left 0.
		int before = server.received("/game/subscribeAuth").size();
		idle(5000);
		await(() -> server.received("/game/subscribeAuth").size() > before && SubscribeManager.getSubscribeState(null) != 0);
		idle(5000);
	}

	/**
	 * desc is dropped; only code and index are recorded, for example "1 001".
	 */
	private final GameInterface.IPayCallback callback = new GameInterface.IPayCallback() {
		@Override
		public void onResult(int resultCode, String billingIndex, Object desc) {
			results.add(resultCode + " " + billingIndex);
		}
	};

	private void pay(String index, String policy, boolean http) {
		results.clear();
		// The policy is set on the loaded charge item before the call so the SDK reads it;
		// charge_policy "1" picks HTTP and "0" SMS.
		BillingManager.findChargeItem(index).set("policy", policy);
		BillingManager.getInstance().getChargeConfig().set("charge_policy", http ? "1" : "0");
		GameInterface.doBilling(activity, false, 2, index, null, callback);
		// 200 ms of looper time let the pay dialog build before the caller looks for its texts.
		idle(200);
	}

	private void assertResult(String expected) {
		// The list prints as "[1 001]"; an extra result, as in "[2 001, 1 001]", fails the match.
		assertEquals("[" + expected + "]", results.toString());
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		// The shadow keeps only the last message sent.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The test plays the platform reporting the SMS sent. */
	private void confirmSms() throws Exception {
		// Firing the sent PendingIntent with RESULT_OK delivers the send report to the SDK's
		// receiver, and 100 ms of idling lets it act.
		lastSms().getSentIntent().send(activity, Activity.RESULT_OK, null);
		idle(100);
	}

	/** The view showing the text in the latest dialog that has one. */
	private View find(String text) {
		// Dialogs are searched newest first, so a text shown again on a later dialog is found
		// there.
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

	/**
	 * Used only in failure messages, so a failed click or await shows what the dialogs held.
	 */
	private String texts() {
		StringBuilder b = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				texts(d.getWindow().getDecorView(), b);
			}
		}
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v instanceof TextView) {
			b.append('|').append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	private static View find(View v, String text) {
		// EditText is skipped, so text typed into a field never matches a label.
		if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			// Children are searched from the last, so a later sibling with the same text wins.
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private void click(String text) {
		View v = find(text);
		assertNotNull("no " + text + " in " + texts(), v);
		v.performClick();
		idle(100);
	}

	/** Types into the n-th edit field of the pay view. */
	private void type(int n, String text) {
		// Dialogs are scanned newest first; the first showing one with more than n fields gets the
		// text, and none at all fails the test.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			List<EditText> edits = new ArrayList<EditText>();
			collect(dialogs.get(i).getWindow().getDecorView(), edits);
			if (dialogs.get(i).isShowing() && edits.size() > n) {
				edits.get(n).setText(text);
				return;
			}
		}
		throw new AssertionError("no field in " + texts());
	}

	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the n-th picture code to be shown. */
	private void awaitPicture(int n) throws InterruptedException {
		// After the server has served the n-th picture, ten rounds of 30 ms sleep and looper
		// idling let the downloaded image reach the view on the main thread.
		await(() -> server.received("/portalone/GetPicVerifyCode").size() == n);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void idle(long ms) {
		// This advances the looper's clock by ms, so timers due in that span run without waiting
		// in real time.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about 5 s of real time, with the looper idled each round for
		// work posted from the SDK's threads.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// On a timeout the message lists the dialogs' texts and the latest toast.
		assertTrue("timed out: " + texts() + " " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
	}
}
