package cn.cmgame.sdk.callback;

/**
 * Same contract as ResultCallback2, unchanged: one string on success or failure.
 */
public abstract class StringCallback extends ResultCallback2 {
}
