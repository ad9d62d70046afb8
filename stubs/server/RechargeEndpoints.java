package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the recharge service (accountManage/queryRechargeOptions, otherPay/*,
 * market/queryCardMarket with the promotion a test puts on offer, normandie/getChargePolicy and the portal's GetVerifyCode and
 * securityReCharge). It keeps every recharge order it receives, with what the player typed, in
 * {@link #orders}. A recharge is refused (unpaid) unless the test set StubServer.paid; a paid phone
 * bill or web cash recharge adds its points to the account of the account stand-in; the web cash
 * page's address is given either way (the payment is made on that page). The codes it
 * sends to phones go to that stand-in's {@code sent}.
 */
public class RechargeEndpoints {
	/** The card-recharge promotion on offer, {title, cycle, scope, content, rule}, or none. */
	public volatile String[] market;
	/** Recharge orders received: the endpoint, then its parameters (the portal's decoded). */
	public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static final Map<StubServer, RechargeEndpoints> BY_SERVER = Collections
			.synchronizedMap(new java.util.WeakHashMap<StubServer, RechargeEndpoints>());

	public static RechargeEndpoints of(StubServer s) {
		return BY_SERVER.get(s);
	}

	static void register(final StubServer s) {
		final RechargeEndpoints re = new RechargeEndpoints();
		final AccountEndpoints a = AccountEndpoints.of(s);
		BY_SERVER.put(s, re);
		s.on("/accountManage/queryRechargeOptions", r -> AccountEndpoints.ok("<rechargeoptions>"
				+ option("话费充值", "1") + option("充值卡充值", "2") + option("赠送点数卡充值", "3")
				+ option("支付宝充值", "4") + "</rechargeoptions>"));
		s.on("/otherPay/queryDepositOption", r -> AccountEndpoints.ok("<depositoptions>" + option("10元", "1000")
				+ option("20元", "2000") + option("50元", "5000") + "</depositoptions>"));
		s.on("/otherPay/queryRestrictNum", r -> AccountEndpoints.ok("<restrictNum>10</restrictNum>"));
		s.on("/market/queryCardMarket", r -> {
			String[] m = re.market;
			return AccountEndpoints.ok(m == null ? "" : "<paycardmarket><cardMarket><title>" + m[0] + "</title><cycle>"
					+ m[1] + "</cycle><scope>" + m[2] + "</scope><content>" + m[3] + "</content><rule>" + m[4]
					+ "</rule></cardMarket></paycardmarket>");
		});
		s.on("/normandie/getChargePolicy", r -> "<response><result>5</result></response>");
		s.on("/portalone/GetVerifyCode", r -> {
			synchronized (a) {
				a.sent.put(r.param("ms"), String.valueOf(100000 + (int) (Math.random() * 900000)));
			}
			return AccountEndpoints.ok("");
		});
		s.on("/portalone/securityReCharge", r -> {
			Map<String, String> order = re.order("securityReCharge", r);
			order.putAll(PayEndpoints.order(r));
			synchronized (a) {
				String code = a.sent.get(order.get("ms"));
				if (!s.paid || code == null || !code.equals(order.get("vcode"))) {
					throw new IllegalStateException("unpaid");
				}
				a.find(order.get("ms")).point += Integer.parseInt(order.get("deposits"));
			}
			return "<response><status>200000</status></response>";
		});
		s.on("/otherPay/cardRecharge", r -> re.card(s, "cardRecharge", r));
		s.on("/otherPay/pointRecharge", r -> re.card(s, "pointRecharge", r));
		s.on("/otherPay/cashRecharge", r -> {
			Map<String, String> order = re.order("cashRecharge", r);
			if (s.paid) {
				synchronized (a) {
					for (AccountEndpoints.Account acc : a.accounts) {
						if (acc.uid.equals(order.get("uid"))) {
							acc.point += Integer.parseInt(order.get("rechargePoint"));
						}
					}
				}
			}
			return AccountEndpoints.ok("<cashrechargeresponse><rechargeurl>http://pay.example/cash?points="
					+ order.get("rechargePoint") + "&amp;uid=" + order.get("uid") + "</rechargeurl></cashrechargeresponse>");
		});
	}

	/** Keeps the order with its account fields and card password as typed (decrypted). */
	private Map<String, String> order(String endpoint, StubServer.Request r) {
		Map<String, String> order = new LinkedHashMap<String, String>(r.params);
		order.put("endpoint", endpoint);
		for (String field : new String[] { "cardPassword", "receiveSmsPhone" }) {
			if (order.get(field) != null) {
				order.put(field, AccountEndpoints.decrypt(order.get(field)));
			}
		}
		if ("3".equals(order.get("accountType"))) {
			order.put("accountName", AccountEndpoints.decrypt(order.get("accountName")));
		}
		orders.add(order);
		return order;
	}

	/**
	 * Unpaid, no card is valid (200091, wrong card password). A card's value is known to its issuer
	 * only: a paid card order is accepted as submitted.
	 */
	private String card(StubServer s, String endpoint, StubServer.Request r) {
		order(endpoint, r);
		return s.paid ? AccountEndpoints.ok("") : AccountEndpoints.fail("200091", "卡密码不正确");
	}

	private static String option(String name, String value) {
		return "<option><name>" + name + "</name><value>" + value + "</value></option>";
	}
}
