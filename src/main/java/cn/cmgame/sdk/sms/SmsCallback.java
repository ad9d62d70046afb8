package cn.cmgame.sdk.sms;

/**
 * What became of one SMS. The sender reports onSendSuccess, onSendFailure or onTimeout; by
 * default these hand on to onSuccess, onFailure and onRetry, so a caller overriding either set
 * hears the result.
 */
public abstract class SmsCallback {

	public void onSendSuccess(String number, String content) {
		onSuccess(number, content);
	}

	public void onSendFailure(String number, String content) {
		onFailure(number, content);
	}

	/** The platform said nothing within the timeout. */
	public void onTimeout() {
		onRetry();
	}

	public void onSuccess(String number, String content) {
	}

	public void onFailure(String number, String content) {
	}

	public void onRetry() {
	}
}
