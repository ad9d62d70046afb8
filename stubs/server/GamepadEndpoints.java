package server;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the billing portal's pay-by-gamepad endpoints: "GamepadCharge" (the game info's
 * usr-buy-url) opens a transaction for the gamepad's device code and asks for the gamepad's pay
 * password unless the device brings a session of an earlier gamepad payment; "GamePadAuth" pays
 * an open transaction with the gamepad's pay id, and gives the session. A transaction that asked
 * for the password is refused (hRet=201221) unless the device sends the one kept for the pay id
 * in {@link #passwords}. Unpaid (an error) unless the test set StubServer.paid.
 */
public class GamepadEndpoints {
	/** Each gamepad's pay password, by its pay id, as its owner set it in the Game Hall. */
	public static final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<String, String>());

	public static void register(final StubServer s) {
		passwords.clear();
		// transaction id -> whether it asked for the pay password ("1")
		final Map<String, String> transactions = Collections.synchronizedMap(new HashMap<String, String>());
		final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
		s.on("/portalone/GamepadCharge", r -> {
			if (r.param("coId") == null || r.param("Pi") == null) {
				throw new IllegalArgumentException("201220");
			}
			synchronized (transactions) {
				int count = transactions.size() + sessions.size() + 1;
				String transId = String.format("GP%08d", count);
				String needPw = sessions.contains(r.param("cos")) ? "0" : "1";
				transactions.put(transId, needPw);
				return "<response><transactionid>" + transId + "</transactionid><dicecode>"
						+ String.format("%04d", count * 37 % 10000) + "</dicecode><needpw>" + needPw
						+ "</needpw></response>";
			}
		});
		s.on("/portalone/GamePadAuth", r -> {
			if (r.param("cif") == null) {
				throw new IllegalArgumentException("201221");
			}
			if (!transactions.containsKey(r.param("trd"))) {
				throw new IllegalArgumentException("201222");
			}
			String password = passwords.get(r.param("cif"));
			if ("1".equals(transactions.get(r.param("trd"))) && (password == null
					|| !AccountEndpoints.desHex(password, r.param("trd")).equals(r.param("cpw")))) {
				return "hRet=201221";
			}
			if (!s.paid) {
				throw new IllegalStateException("unpaid");
			}
			String session = String.format("%08d", sessions.size() + 1);
			sessions.add(session);
			transactions.remove(r.param("trd"));
			return "<response><status>200000</status><sessionid>" + session + "</sessionid></response>";
		});
	}
}
