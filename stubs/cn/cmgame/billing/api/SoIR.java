package cn.cmgame.billing.api;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the SDK's native order encoder (a security library that is not in the tree). It
 * encodes orders reversibly as "&lt;mark&gt;:&lt;Base64 of the order&gt;", mark being the
 * transport flag of c ("0" SMS, "1" HTTP), "D" for session requests (d) and "E" for orders with
 * the server's session merged in (e); the server stand-in decodes them (server.BillingEndpoints.decode). It is
 * compiled into the main classes by the build so that ChargeRequests and RsaCipher link.
 */
public class SoIR {
	/** The zero session that orders carry until the server's session replaces it. */
	private static final String ZERO_SESSION = "00000000";

	private static String encode(String mark, String data) {
		return mark + ":" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
	}

	/** App status appended to orders: "0", an unaltered package (the stand-in checks nothing). */
	public static String a(Context context, String contentId) {
		return "0";
	}

	/** The stand-in has no certificate of its own: an empty one, which does not parse. */
	public static byte[] b(Context context) {
		return new byte[0];
	}

	public static String c(Context context, String data, String flag) {
		return encode(flag, data);
	}

	public static String d(Context context, String data, String flag) {
		return encode("D", data);
	}

	/** Puts the 8-character session in place of the order's zero session, then encodes. */
	public static String e(Context context, String data, String session) {
		int at = data.lastIndexOf(ZERO_SESSION);
		String merged = at < 0 ? data + session : data.substring(0, at) + session + data.substring(at + ZERO_SESSION.length());
		return encode("E", merged);
	}
}
