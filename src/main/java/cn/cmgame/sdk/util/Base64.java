/*
 * Holds the Base64 alphabet and its padding character as package-visible constants.
 */
package cn.cmgame.sdk.util;

public class Base64 {
    // Base64 constants
    static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static char PAD_CHAR = '=';

}
