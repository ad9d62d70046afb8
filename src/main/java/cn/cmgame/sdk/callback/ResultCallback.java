package cn.cmgame.sdk.callback;

import android.graphics.Bitmap;

/**
 * Result of a request. Callers report through either name pair, onSuccess/onFailure or
 * onResult/onError; each method hands on to its twin, so whichever pair a subclass overrides
 * receives the result or the error. A subclass overriding neither hears nothing.
 */
public abstract class ResultCallback {

	private boolean inResult;

	private boolean inError;

	public void onSuccess(Object result) {
		if (!inResult) {
			inResult = true;
			try {
				onResult(result);
			} finally {
				inResult = false;
			}
		}
	}

	public void onResult(Object result) {
		if (!inResult) {
			inResult = true;
			try {
				onSuccess(result);
			} finally {
				inResult = false;
			}
		}
	}

	public void onFailure(String code, String message) {
		if (!inError) {
			inError = true;
			try {
				onError(code, message);
			} finally {
				inError = false;
			}
		}
	}

	public void onError(String code, String message) {
		if (!inError) {
			inError = true;
			try {
				onFailure(code, message);
			} finally {
				inError = false;
			}
		}
	}

	public void onBitmapLoaded(Bitmap bitmap) {
		onSuccess(bitmap);
	}
}
