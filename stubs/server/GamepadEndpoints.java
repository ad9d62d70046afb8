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
 * an open transaction with the gamepad's pay id, and gives the session. Unpaid (an error) unless
 * the test set StubServer.paid.
 */
public class GamepadEndpoints {
	public static void register(final StubServer s) {
		final Map<String, String> transactions = Collections.synchronizedMap(new HashMap<String, String>());
		final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
		s.on("/portalone/GamepadCharge", r -> {
			if (r.param("coId") == null || r.param("Pi") == null) {
				throw new IllegalArgumentException("201220");
			}
			synchronized (transactions) {
				int count = transactions.size() + sessions.size() + 1;
				String transId = String.format("GP%08d", count);
				transactions.put(transId, r.param("coId"));
				String needPw = sessions.contains(r.param("cos")) ? "0" : "1";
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
