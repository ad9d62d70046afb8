package cn.cmgame.sdk.callback;

/**
 * Result reported as one text on success or on failure.
 */
public abstract class ResultCallback2 extends BaseCallback {

	public abstract void onSuccess(String result);
}
