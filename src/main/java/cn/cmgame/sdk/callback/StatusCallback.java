/*
 * No members of its own; ResultCallback2 defines its two string callbacks.
 */
package cn.cmgame.sdk.callback;

public abstract class StatusCallback extends ResultCallback2 {
}
