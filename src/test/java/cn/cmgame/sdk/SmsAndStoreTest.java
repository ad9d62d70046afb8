/*
 * Checks SmsSender's three outcomes by completing the sent PendingIntent that ShadowSmsManager
 * recorded. It also checks that DataStore values are read back after release. Each send passes a
 * callback overriding only the method it expects, and every outcome is appended to heard. The
 * final assertion therefore checks both order and that no other callback added anything. release
 * between DataStore calls makes each read go through a fresh instance.
 */
package cn.cmgame.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.DataStore;

/** SMS results as the platform reports them, and the SDK's stored values. */
@RunWith(RobolectricTestRunner.class)
public class SmsAndStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Shared by all callbacks, with entries in the order the callbacks fire.
	 */
	private final List<String> heard = new ArrayList<String>();

	/** The sent intent the platform got with the last SMS. */
	private PendingIntent lastSentIntent(String number, String text) {
		// Reads the last message the shadow SmsManager recorded and checks that it is the one just
		// sent, before returning its sent intent.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(number, sms.getDestinationAddress());
		assertEquals(text, sms.getText());
		return sms.getSentIntent();
	}

	@Test
	public void smsReportsSentFailedOrTimedOut() throws Exception {
		// BillingView's shape: onSendSuccess/onSendFailure/onTimeout.
		SmsSender.send(context, "1065842410", "pay 001", new SmsCallback() {
			@Override
			public void onSendSuccess(String number, String content) {
				heard.add("sent " + number + " " + content);
			}
		}, 20000);
		// Completing the sent intent with RESULT_OK plays the platform's report. Idling then lets
		// it be delivered so onSendSuccess adds its entry.
		lastSentIntent("1065842410", "pay 001").send(context, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		// LoginManager's shape: onSuccess/onFailure; the radio is off.
		SmsSender.send(context, "10600000", "login", new SmsCallback() {
			@Override
			public void onFailure(String number, String content) {
				heard.add("failed " + number);
			}
		}, 20000);
		// A radio-off error code is reported through onFailure, which records only the number.
		lastSentIntent("10600000", "login").send(context, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		shadowOf(Looper.getMainLooper()).idle();

		// SubscribeView's shape: onRetry when the platform says nothing within the timeout.
		SmsSender.send(context, "1065842410", "sub", new SmsCallback() {
			@Override
			public void onRetry() {
				heard.add("timeout");
			}
		}, 20000);
		// Advancing 20 s of looper time, the timeout given to send, fires onRetry before any
		// report. The OK report sent afterwards adds nothing: the list ends with one timeout entry
		// and no sent entry for sub.
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
		lastSentIntent("1065842410", "sub").send(context, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[sent 1065842410 pay 001, failed 10600000, timeout]", heard.toString());
	}

	@Test
	public void dataStoreKeepsValuesForANewInstance() {
		// Marks external storage as mounted for the external DataStore calls below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataStore.release();
		// Stores one value in internal data and one in external data. The release below drops the
		// instance before the reads.
		DataStore.setInternalData(context, "login_rules_", "<rules><a>1</a></rules>");
		DataStore.setExternalData(context, "invited_tel__7", "13800000000");
		DataStore.release();
		assertEquals("<rules><a>1</a></rules>", DataStore.getInternalData(context, "login_rules_"));
		assertEquals("13800000000", DataStore.getExternalData(context, "invited_tel__7"));
		// After removal and another release, the external key reads back as null.
		DataStore.removeExternalData(context, "invited_tel__7");
		DataStore.release();
		assertEquals(null, DataStore.getExternalData(context, "invited_tel__7"));
	}
}
