/*
 * Adds nothing to ResultCallback2; subclasses implement onSuccess(String) and onFailure.
 */
package cn.cmgame.sdk.callback;

public abstract class ActionCallback extends ResultCallback2 {
}
