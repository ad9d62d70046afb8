package cn.cmgame.sdk.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 on one line for account fields and the login message.
 */
public class Codec {

	public static String encode(byte[] data) {
		return Base64Encoder.encode(data, 0);
	}

	/** The text of a Base64 field; "" when the field is empty or not Base64. */
	public static String decode(String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		byte[] data = Base64Encoder.decode(text);
		try {
			return data == null ? "" : new String(data, Config.CHARSET);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** The login message body as sent by SMS: its UTF-8 text in Base64. */
	public static String encodeMessage(String text) {
		try {
			return encode(text.getBytes(Config.CHARSET));
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
