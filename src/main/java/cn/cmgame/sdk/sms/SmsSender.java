/*
 * Sends one SMS through SmsManager and reports its outcome once. send registers a new receiver
 * under an action unique to the call, attaches a one-shot PendingIntent for that action to the
 * message, then posts a timeout on the main looper. Whichever comes first, the sent broadcast or
 * the timeout, calls finish, which unregisters the receiver, cancels the timeout and tells the
 * callback.
 */
package cn.cmgame.sdk.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import cn.cmgame.sdk.util.Utils;

/**
 * Sends one SMS through the platform and reports, once, what the platform says through the
 * sent intent: sent, or failed; or a timeout when it says nothing within timeoutMs.
 */
public class SmsSender {

	private static final String TAG = "SmsSender";

	private static final String ACTION_SENT = "cn.cmgame.sdk.sms.SENT";

	private static int requestCode;

	public static void send(Context context, String number, String content, SmsCallback callback, int timeoutMs) {
		Context appContext = context.getApplicationContext();
		// Each call takes the next request code, so its action and PendingIntent differ from
		// earlier sends' and a broadcast reaches only this call's receiver.
		String action = ACTION_SENT + "." + (++requestCode);
		final SentReceiver receiver = new SentReceiver(appContext, number, content, callback);
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= 33) {
			// On API 33 and up the receiver is registered as not exported, so it hears only
			// broadcasts from within the app.
			appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(receiver, filter);
		}
		Intent sent = new Intent(action).setPackage(appContext.getPackageName());
		PendingIntent sentIntent = PendingIntent.getBroadcast(appContext, requestCode, sent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		// The receiver is registered before sending so the broadcast cannot be missed; if sending
		// throws, it is unregistered, the exception goes to the caller and no callback runs.
		try {
			SmsManager.getDefault().sendTextMessage(number, null, content, sentIntent, null);
		} catch (RuntimeException e) {
			appContext.unregisterReceiver(receiver);
			throw e;
		}
		receiver.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				receiver.finish(0);
			}
		}, timeoutMs);
	}

	private static class SentReceiver extends BroadcastReceiver {

		final Handler handler = new Handler(Looper.getMainLooper());

		private final Context context;

		private final String number;

		private final String content;

		private final SmsCallback callback;

		private boolean done;

		SentReceiver(Context context, String number, String content, SmsCallback callback) {
			this.context = context;
			this.number = number;
			this.content = content;
			this.callback = callback;
		}

		@Override
		public void onReceive(Context c, Intent intent) {
			// Any result code other than RESULT_OK counts as failed.
			finish(getResultCode() == Activity.RESULT_OK ? 1 : 2);
		}

		/** 1 sent, 2 failed, 0 timed out. */
		void finish(int result) {
			// The first of the broadcast and the timeout wins; the later one finds done set and
			// returns without a second callback.
			if (done) {
				return;
			}
			done = true;
			context.unregisterReceiver(this);
			handler.removeCallbacksAndMessages(null);
			Utils.log(TAG, "result " + result + " to " + number);
			if (callback == null) {
				return;
			}
			if (result == 1) {
				callback.onSendSuccess(number, content);
			} else if (result == 2) {
				callback.onSendFailure(number, content);
			} else {
				callback.onTimeout();
			}
		}
	}
}
