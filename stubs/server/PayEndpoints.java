package server;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the pay servers: the security portal (portalone: picture and SMS verification
 * codes, charges, gamepad orders and subscriptions; answers in its "hRet=" line form; sessions
 * come from BillingEndpoints), the normandie config policy with the channel status, and the drm
 * props/discount/package queries and the game player auth; the market (OtherEndpoints) offers
 * the monthly package to pay views. It keeps the codes it issued, the packages subscribed and
 * the redeem codes it knows, and answers from them. Charges and subscriptions succeed only when
 * a test set {@link StubServer#paid}; the channel status is "1", so an SMS the platform never
 * confirms counts as not sent.
 */
public class PayEndpoints {

	/** A plain grey picture standing for the picture verification code. */
	private static final byte[] PICTURE = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAEAAAAAYCAIAAADF1mwTAAAALklEQVR42u3PMQ0AAAwDoPpXVln1sG8JOCB9LgICAgICAgICAgICAgICAgICFwNG2BDTNGcq6QAAAABJRU5ErkJggg==");

	/** The game's monthly package (the id the client names it by), the campaign of every charge item. */
	public static final String PACKAGE_ID = "500230544000";

	/** Picture session id -> the code the picture shows. */
	private static final Map<String, String> captchas = Collections.synchronizedMap(new HashMap<String, String>());
	/** The code of the picture given last. */
	public static volatile String lastCaptcha;
	/** Redeem codes the server knows (for any prop; each is used once). */
	public static final Map<String, String> coupons = Collections.synchronizedMap(new HashMap<String, String>());
	/** Packages the user has subscribed. */
	public static final Set<String> subscribed = Collections.synchronizedSet(new HashSet<String>());
	/** Free uses of a prop left this month for subscribers. */
	private static final Map<String, Integer> freeUses = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** The code an unpaid charge is refused with (200058 sends the player to the SMS route). */
	public static volatile String refusal = "201006";

	private static final Random random = new Random();

	public static void register(final StubServer s) {
		captchas.clear();
		lastCaptcha = null;
		coupons.clear();
		subscribed.clear();
		freeUses.clear();
		refusal = "201006";

		s.on("/portalone/GetPicVerifyCode", new StubServer.Endpoint() {
			public String answer(StubServer.Request r) {
				return "";
			}

			public byte[] bytes(StubServer.Request r) {
				String session = digits(6);
				lastCaptcha = digits(4);
				captchas.put(session, lastCaptcha);
				r.replyHeaders.put("sessionid", session);
				return PICTURE;
			}
		});
		s.on("/portalone/CheckPicVerifyCode", r -> line(captchaOk(r.param("sessionId"), r.param("vcode")) ? "0" : "201243"));
		s.on("/portalone/securityCharge", r -> line(charge(s, order(r))));
		s.on("/portalone/securitySubscribe", r -> {
			Map<String, String> order = order(r);
			String code = charge(s, order);
			if ("0".equals(code)) {
				subscribed.add(order.get("pakId"));
			}
			return line(code);
		});
		// No pay confirmation; channel status "1": an unconfirmed SMS is a failure.
		s.on("/normandie/QueryConfigPolicy", r -> "<configrsp><cfgs><cfg key=\"payconfirm\" cfg=\"0\" /></cfgs>"
				+ "<gerrules><gerrule status=\"1\" /></gerrules></configrsp>");

		s.on("/egsb/discount/getLowestDiscountInfo", r -> xml("200000", "",
				"<discountid>0</discountid><promotionid>0</promotionid><adviceprice></adviceprice>"));
		// The market offers the monthly package to pay views (announcement type 1).
		OtherEndpoints.last.announcements.put("1", "<status>1</status>" + packageInfo(false));
		s.on("/egsb/game/subscribeAuth", r -> {
			StringBuilder list = new StringBuilder();
			for (String id : subscribed) {
				list.append("<package><packageid>").append(id).append("</packageid></package>");
			}
			return xml("0", "", "<subscribepkglist>" + list + "</subscribepkglist><subscribablepkglist>"
					+ (subscribed.contains(PACKAGE_ID) ? "" : packageInfo(true)) + "</subscribablepkglist>");
		});
		// The game player auth: the package offered, substatus 1 once subscribed.
		s.on("/egsb/game/gamePlayerAuth", r -> xml("0", "", "<gameplayerlist><player><packageid>" + PACKAGE_ID
				+ "</packageid><substatus>" + (subscribed.contains(PACKAGE_ID) ? "1" : "0")
				+ "</substatus><ispush>true</ispush></player></gameplayerlist>"));
		s.on("/egsb/props/queryPayment", r -> {
			String props = r.param("propsId");
			Integer left = freeUses.get(props);
			boolean sub = subscribed.contains(PACKAGE_ID);
			return xml("200000", "", "<iscouponed>1</iscouponed><campaigninfolist><campaigninfo><campid>1001</campid>"
					+ "<packageinfo><packageid>" + PACKAGE_ID + "</packageid><packagename>游戏包月</packagename><issubscribed>"
					+ (sub ? "1" : "0") + "</issubscribed><packageprice>6000</packageprice></packageinfo>"
					+ "<propsinfolist><propsinfo><propsid>" + props + "</propsid><equitytype>2</equitytype><equityvalue>3</equityvalue>"
					+ "<remainequityvalue>" + (left == null ? 3 : left) + "</remainequityvalue></propsinfo></propsinfolist>"
					+ "</campaigninfo></campaigninfolist>");
		});
		s.on("/egsb/props/usageTimes", r -> {
			String props = r.param("propsId");
			int left = freeUses.containsKey(props) ? freeUses.get(props) : 3;
			if (!subscribed.contains(r.param("packageId")) || left <= 0) {
				return xml("201254", "没有可用的免费次数", "");
			}
			freeUses.put(props, left - 1);
			return xml("200000", "", "");
		});
		s.on("/egsb/props/propCoupons", r -> {
			if (!captchaOk(r.param("sessionID"), r.param("verifyCode"))) {
				return xml("201243", "图形验证码错误", "");
			}
			String code = r.param("exchangeCode");
			if (!coupons.containsKey(code)) {
				return xml("200091", "兑换码错误", "");
			}
			coupons.remove(code);
			return xml("200000", "", "");
		});
	}

	/** The charge's answer: the verification codes it carries first, then whether it is paid. */
	private static String charge(StubServer s, Map<String, String> order) {
		if (order.containsKey("ms")) {
			String code = AccountEndpoints.of(s).sent.get(order.get("ms"));
			if (code == null || !code.equals(order.get("vcode"))) {
				return "201242";
			}
		} else if (order.containsKey("vcode") && !captchaOk(order.get("sessionId"), order.get("vcode"))) {
			return "201243";
		}
		return s.paid ? "0" : refusal;
	}

	private static boolean captchaOk(String session, String code) {
		String expected = session == null ? null : captchas.get(session);
		return expected != null && expected.equalsIgnoreCase(code);
	}

	/** The order the charge request carries, as its fields. */
	static Map<String, String> order(StubServer.Request r) {
		Map<String, String> fields = new HashMap<String, String>();
		String text = BillingEndpoints.decode(r.param("req"));
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return fields;
	}

	private static String packageInfo(boolean plain) {
		String info = "<packageid>" + PACKAGE_ID + "</packageid><packagename>游戏包月</packagename><packagetype>1</packagetype>"
				+ "<packagedesc>每月6元，畅玩全部道具</packagedesc><packageprice>6000</packageprice><policy>1</policy>";
		return plain ? "<package>" + info + "</package>" : "<packageinfo>" + info + "</packageinfo>";
	}

	private static String line(String hret) {
		return "hRet=" + hret;
	}

	private static String xml(String status, String message, String inner) {
		return "<response><status>" + status + "</status><message>" + message + "</message>" + inner + "</response>";
	}

	private static String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append((char) ('0' + random.nextInt(10)));
		}
		return b.toString();
	}
}
