package cn.cmgame.device;

import android.text.TextUtils;
import android.util.Log;

/**
 * Helpers of the statistics log: its debug logging, its field format and reading back the
 * lines saved encrypted.
 */
public class CommonUtils {

	/** Whether the statistics log writes to logcat; set by EventLogger.configure. */
	public static boolean DEBUG = false;

	public static void log(String tag, String msg) {
		log(tag, msg, DEBUG);
	}

	public static void log(String tag, String msg, boolean enable) {
		if (enable) {
			Log.d(tag, msg == null ? "(null)" : msg);
		}
	}

	/**
	 * The value as a log field: "" for null, without the separators of the log line ('@' and
	 * ','), cut to at most maxLen characters.
	 */
	public static String formatField(String value, int maxLen) {
		if (value == null) {
			return "";
		}
		value = value.trim().replace("@", "").replace(",", "");
		return value.length() > maxLen ? value.substring(0, maxLen) : value;
	}

	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/** The saved log lines (one encrypted hex line each) decrypted, joined by "\n". */
	public static String decodeLines(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\n")) {
			if (TextUtils.isEmpty(line.trim())) {
				continue;
			}
			try {
				byte[] data = CryptoUtil.decryptCbcHex(line.trim());
				if (data != null) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(new String(data));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
