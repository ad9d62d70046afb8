/*
 * Empty ResultCallback2 subtype: text on success, a message on failure.
 */
package cn.cmgame.sdk.callback;

public abstract class MessageCallback extends ResultCallback2 {
}
