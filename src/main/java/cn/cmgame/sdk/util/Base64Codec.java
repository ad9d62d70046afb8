package cn.cmgame.sdk.util;

/**
 * Base64 on one line, for request params: the same encoder as Codec.
 */
public class Base64Codec extends Codec {
}
