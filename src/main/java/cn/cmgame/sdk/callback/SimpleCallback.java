/*
 * Inherits everything from ResultCallback2; both text callbacks stay abstract for subclasses.
 */
package cn.cmgame.sdk.callback;

public abstract class SimpleCallback extends ResultCallback2 {
}
