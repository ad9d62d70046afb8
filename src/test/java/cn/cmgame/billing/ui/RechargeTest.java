package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.internal.RechargeManager;
import server.BillingEndpoints;
import server.RechargeEndpoints;

/**
 * Recharging the account's points from the user center's "充值", against the server stand-in:
 * unpaid by default, paid once the test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends PlayerTest {

	/** The user center of a logged-in account with a bound phone, and its recharge modes. */
	void openRecharge() {
		accounts.add(PHONE, "abc123");
		payViewLoggedIn(PHONE, "abc123");
		image("gc_user_center").performClick();
		shown("余额：0点");
		click("充值");
	}

	Map<String, String> lastOrder(String endpoint) {
		List<Map<String, String>> orders = RechargeEndpoints.of(server).orders;
		waitFor(endpoint, () -> !orders.isEmpty() && endpoint.equals(orders.get(orders.size() - 1).get("endpoint")));
		return orders.get(orders.size() - 1);
	}

	/** Confirms the phone bill order with the SMS code sent to the phone. */
	void payByPhoneBill() {
		shown("请输入验证码");
		whole("获取验证码");
		whole("确认支付");
		accounts.sent.clear();
		click("确认支付");
		edits("").get(0).setText(code(PHONE));
		click("确认支付");
	}

	@Test
	public void phoneBillFailsUnpaidThenTheBalanceRisesOncePaid() {
		openRecharge();
		click("下一步");
		// An empty amount is refused.
		EditText other = (EditText) shown("请输入其他金额");
		other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		click("下一步");
		toast("请选择需要充值的点数！");
		type("请输入其他金额", "10");
		click("下一步");
		payByPhoneBill();
		shown("充值失败！");
		Map<String, String> order = lastOrder("securityReCharge");
		assertEquals("1000 " + PHONE + " 5", order.get("deposits") + " " + order.get("ms") + " " + order.get("chargepolicy"));

		server.paid = true;
		click("重试");
		click("下一步");
		payByPhoneBill();
		click("确认");
		shown("余额：1000点");
	}

	@Test
	public void cardGiftCardAndWebCashReachTheStandInWithWhatWasTyped() {
		openRecharge();
		click("充值卡充值");
		click("下一步");
		// In landscape the card password is one field, grouped as it is typed.
		EditText card = edits("").get(0);
		card.setText("12345634563456345");
		click("下一步");
		shown("充值卡密码长度不合法");
		click("确定");
		card.setText("12345634563456345a");
		click("下一步");
		click("确认支付");
		shown("充值失败！");
		toast("你输入的卡密码不正确，请重新输入！");
		Map<String, String> order = lastOrder("cardRecharge");
		assertEquals("12345634563456345a " + PHONE, order.get("cardPassword") + " " + order.get("receiveSmsPhone"));
		click("确认");

		click("充值");
		click("赠送点数卡充值");
		click("下一步");
		type("请输入赠送点数卡密码", "88886666");
		click("下一步");
		click("确认支付");
		toast("你输入的卡密码不正确，请重新输入！");
		order = lastOrder("pointRecharge");
		assertEquals("88886666 6", order.get("cardPassword") + " " + order.get("vcode"));

		server.paid = true;
		click("充值");
		click("支付宝充值");
		click("下一步");
		click("下一步");
		click("确认支付");
		click("已成功充值");
		assertEquals("1000", lastOrder("cashRecharge").get("rechargePoint"));
		shown("余额：1000点");
	}

	@Test
	public void bindingAPhoneForThePhoneBillLeavesOneModeList() {
		accounts.add(MAIL, "abc123");
		payViewLoggedIn(MAIL, "abc123");
		image("gc_user_center").performClick();
		shown("余额：0点");
		click("充值");
		// The phone bill asks for a bound phone: bound here, then back to the modes.
		click("下一步");
		bindPhone();
		waitFor("bound", () -> find("正在处理...") == null);
		Navigator modes = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			modes = d instanceof Navigator && d.isShowing() ? (Navigator) d : modes;
		}
		modes.onBackPressed();
		modes.onBackPressed();
		shown("选择充值方式");
		assertEquals(dump(), 2, dump().split("\\[选择充值方式\\|").length);
	}

	@Test
	public void cardMarketOfferLeadsToCardRecharge() {
		accounts.add(PHONE, "abc123");
		accounts.activities.add(new String[] { "充值卡优惠", "", "3", "1", "" });
		RechargeEndpoints.of(server).market = new String[] { "充值卡充值送点数", "本月", "全部玩家", "充值100元送10点", "每人一次" };
		// The offer comes with a login at the game's start (login rule "2" shows the login view).
		BillingEndpoints.loginRule = "2";
		GameInterface.showStartDialog(activity, false, false, null);
		waitFor("rule", () -> "2".equals(LoginManager.getInstance().getLoginRule()));
		GameInterface.initializeApp(activity);
		type("请输入手机/邮箱/个性账号", PHONE);
		type("请输入密码", "abc123");
		click("登录");
		waitFor("offer", () -> RechargeManager.getInstance().getMarketConfig() != null);

		GameInterface.doBilling(activity, true, false, "004", null, null);
		image("gc_user_center").performClick();
		click("充值卡优惠");
		shown("活动范围：全部玩家");
		click("立即充值");
		shown("充值卡密码：");
	}
}
