package cn.cmgame.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 through Base64OutputStream / Base64InputStream.
 */
public class Base64Encoder {

	/** Base64 in lines of 76 characters joined by "\r\n". */
	public static String encode(byte[] data) {
		return encode(data, 76);
	}

	/** Base64 in lines of lineLimit characters; 0 gives one line. */
	public static String encode(byte[] data, int lineLimit) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Base64OutputStream b64 = new Base64OutputStream(out, lineLimit);
			b64.write(data);
			b64.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
	}

	/** The bytes of Base64 text, or null when it is not Base64. */
	public static byte[] decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Base64InputStream in = new Base64InputStream(new ByteArrayInputStream(
					text.replace("\r\n", "").getBytes()));
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}
}
