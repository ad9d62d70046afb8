package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the statistics log server (sdklog.logserver.example) that
 * cn.cmgame.stats.EventLogger posts to: event and upgrade logs, each a "data" param holding
 * one or more lines joined by "_EMAG_". It keeps them (in the server's received list) and
 * answers how many lines it has accepted so far.
 */
public class LogEndpoints {

	static final String EVENT = "/behaviorLogging/eventLogging/accept";
	static final String UPGRADE = "/behaviorLogging/upgradeLogging/accept";

	static void register(final StubServer s) {
		for (final String path : new String[] { EVENT, UPGRADE }) {
			s.on(path, request -> "accepted=" + lines(s, path));
		}
	}

	/** The log lines received at the path, in order. */
	public static List<String> lines(StubServer s, String path) {
		List<String> out = new ArrayList<String>();
		for (StubServer.Request r : s.received(path)) {
			String data = r.param("data");
			if (data != null) {
				out.addAll(Arrays.asList(data.split("_EMAG_")));
			}
		}
		return out;
	}
}
