package cn.cmgame.sdk.util;

/**
 * Base64 on one line, for request params.
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		return Base64Encoder.encode(data, 0);
	}
}
