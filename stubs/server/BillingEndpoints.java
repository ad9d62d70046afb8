package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the billing servers (cn.cmgame.billing: the security portal "portalone/...", the
 * rule server "normandie/..." and the SDK update check). It decodes the orders that the SoIR
 * stand-in encodes; the charges themselves and the config policy are PayEndpoints'.
 */
public class BillingEndpoints {
	/** The login rule CheckLoginPolicy answers: "3" shows the login entry. */
	public static volatile String loginRule = "3";
	private static int sessions;

	/** Decodes "&lt;mark&gt;:&lt;Base64&gt;" as the SoIR stand-in encodes it. */
	public static String decode(String encoded) {
		int colon = encoded.indexOf(':');
		return new String(Base64.getDecoder().decode(encoded.substring(colon + 1)), StandardCharsets.UTF_8);
	}

	public static void register(final StubServer s) {
		s.on("/normandie/CheckLoginPolicy", r -> "<response><result>" + loginRule + "</result></response>");
		s.on("/otherPay/querySMSLimitMoney", r -> "<response><status>0</status><limitMoneyList>"
				+ "<limitmoney limitType=\"1\" limitNum=\"30\" limitCycle=\"24\" />"
				+ "<limitmoney limitType=\"2\" limitNum=\"50\" limitCycle=\"24\" /></limitMoneyList></response>");
		s.on("/portalone/GetThirdPartySession", r -> {
			decode(r.param("req"));
			synchronized (BillingEndpoints.class) {
				sessions++;
				return "<response><sessionid>" + String.format("%08d", sessions) + "</sessionid></response>";
			}
		});
	}
}
