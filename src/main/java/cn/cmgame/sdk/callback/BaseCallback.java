package cn.cmgame.sdk.callback;

/**
 * Root of the callbacks that report a failure as one message.
 */
public abstract class BaseCallback {

	public abstract void onFailure(String message);
}
