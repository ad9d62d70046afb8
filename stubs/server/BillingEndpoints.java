package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the billing servers (cn.cmgame.billing: the security portal "portalone/...", the
 * rule server "normandie/..." and the SDK update check). It decodes the orders that the SoIR
 * stand-in encodes; the charges themselves and the config policy are PayEndpoints'. It keeps
 * no safe-charge rule until a test's own call sets one.
 */
public class BillingEndpoints {
	/** The login rule CheckLoginPolicy answers: "3" shows the login entry. */
	public static volatile String loginRule = "3";
	private static int sessions;
	/** The safe-charge rules querySafechargeRule answers: package id -> its cpolicy. */
	public static final Map<String, String> chargeRules = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** The cpolicy of the default rule, or null for none. */
	public static volatile String defaultChargeRule;

	/** Decodes "&lt;mark&gt;:&lt;Base64&gt;" as the SoIR stand-in encodes it. */
	public static String decode(String encoded) {
		int colon = encoded.indexOf(':');
		return new String(Base64.getDecoder().decode(encoded.substring(colon + 1)), StandardCharsets.UTF_8);
	}

	public static void register(final StubServer s) {
		chargeRules.clear();
		defaultChargeRule = null;
		s.on("/normandie/CheckLoginPolicy", r -> "<response><result>" + loginRule + "</result></response>");
		s.on("/otherPay/querySMSLimitMoney", r -> "<response><status>0</status><limitMoneyList>"
				+ "<limitmoney limitType=\"1\" limitNum=\"30\" limitCycle=\"24\" />"
				+ "<limitmoney limitType=\"2\" limitNum=\"50\" limitCycle=\"24\" /></limitMoneyList></response>");
		// The default spkr comes first: the SDK takes the first spkr it finds as the default.
		s.on("/normandie/querySafechargeRule", r -> {
			StringBuilder b = new StringBuilder("<response>");
			if (defaultChargeRule != null) {
				b.append("<spkr><cpolicy>").append(defaultChargeRule).append("</cpolicy></spkr>");
			}
			b.append("<spkrules>");
			synchronized (chargeRules) {
				for (Map.Entry<String, String> rule : chargeRules.entrySet()) {
					b.append("<spkr><pkgid>").append(rule.getKey()).append("</pkgid><cpolicy>").append(rule.getValue()).append("</cpolicy></spkr>");
				}
			}
			return b.append("</spkrules></response>").toString();
		});
		s.on("/portalone/GetThirdPartySession", r -> {
			decode(r.param("req"));
			synchronized (BillingEndpoints.class) {
				sessions++;
				return "<response><sessionid>" + String.format("%08d", sessions) + "</sessionid></response>";
			}
		});
	}
}
