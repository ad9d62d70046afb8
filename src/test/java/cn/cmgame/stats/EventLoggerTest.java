/*
 * Runs events through EventLogger in three phases. An event is first posted to StubServer, then
 * fails while the server is down and is kept in the log file, then is resent once a server is
 * back. configure comes first with the content and channel ids that appear in each line; the
 * content id also names the log file, and release after the test resets the logger. The waits
 * reuse RequestTest's looper helpers, since results arrive on the main looper. LogEndpoints.lines
 * gives the lines the server got on the events path, each a comma-separated list of key@value
 * fields.
 */
package cn.cmgame.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.cmgame.device.CommonUtils;
import cn.cmgame.device.LogFileManager;
import cn.cmgame.sdk.RequestTest;
import cn.cmgame.sdk.callback.ResultCallback2;
import server.LogEndpoints;
import server.StubServer;

/** Statistics events: posted to the log server, kept in the log file while it cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

	/**
	 * The event endpoint's path on the log server. Every line check reads the requests recorded
	 * for it.
	 */
	private static final String EVENTS = "/behaviorLogging/eventLogging/accept";

	private StubServer server;

	@After
	public void release() {
		EventLogger.release();
		server.stop();
	}

	/**
	 * eventType is the same for every event here and only eventId differs, so eventId identifies
	 * each line.
	 */
	private static Map<String, String> event(String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("eventType", "7");
		params.put("eventId", id);
		return params;
	}

	private static ResultCallback2 callback(final String[] slot) {
		return new ResultCallback2() {
			@Override
			public void onSuccess(String result) {
				slot[0] = "sent";
			}

			@Override
			public void onFailure(String result) {
				slot[0] = "failed: " + result;
			}
		};
	}

	@Test
	public void eventsReachTheLogServerOrWaitInTheLogFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StubServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("contentId", "600001");
		extras.put("channelId", "40000");
		EventLogger.configure(activity, extras, false);

		String[] first = new String[1];
		EventLogger.logEvent(activity, event("start"), callback(first));
		RequestTest.await(first);
		assertEquals("sent", first[0]);
		String line = LogEndpoints.lines(server, EVENTS).get(0);
		// Fields with no value in this session are still written as key@ with nothing after the @.
		// The line starts with these three in this order.
		assertTrue(line, line.startsWith("sdkSessionId@,tel@,uid@,"));
		assertTrue(line, line.contains(",contentId@600001,channelId@40000,"));
		assertTrue(line, line.contains("eventId@start"));
		assertTrue(line, line.contains(",packageName@com.telmevel.mt,"));

		// The server is down: the event fails and is kept, encrypted, in <contentId>log.txt.
		server.stop();
		String[] second = new String[1];
		EventLogger.logEvent(activity, event("pay"), callback(second));
		RequestTest.await(second);
		assertEquals("failed: 请求失败，请稍后重试！", second[0]);
		final LogFileManager files = LogFileManager.getInstance();
		// Polls until the log file has content, since it may be written after the failure callback
		// fires.
		RequestTest.idleUntil(() -> !files.readLogFile("600001log.txt").isEmpty());
		String saved = files.readLogFile("600001log.txt");
		// The saved text must not contain the event in plain form. CommonUtils.decodeLines turns
		// it back into readable lines.
		assertTrue(saved, !saved.contains("eventId@pay"));
		assertTrue(CommonUtils.decodeLines(saved).contains("eventId@pay"));

		// Back up: the kept lines are sent again and the file is gone.
		server = StubServer.start();
		EventLogger.resendLogs();
		// A final copy of the new server for the lambda, since server is reassigned.
		final StubServer up = server;
		RequestTest.idleUntil(() -> !LogEndpoints.lines(up, EVENTS).isEmpty());
		assertTrue(LogEndpoints.lines(up, EVENTS).get(0).contains("eventId@pay"));
		// After the resend, the kept file reads back as empty.
		assertEquals("", LogFileManager.getInstance().readLogFile("600001log.txt"));
	}
}
