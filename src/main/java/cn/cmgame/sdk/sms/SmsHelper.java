package cn.cmgame.sdk.sms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.cmgame.sdk.util.Config;
import cn.cmgame.sdk.util.Utils;

/**
 * Whether this device can pay by SMS.
 */
public class SmsHelper {

	/** The device can send text messages. */
	public static boolean isSmsEnabled(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.isSmsCapable();
	}

	/** The device can send text messages and its SIM is ready. */
	public static boolean isSmsAvailable(Context context) {
		return isSmsEnabled(context) && isSimReady(context);
	}

	public static boolean isSimReady(Context context) {
		return Utils.isSimReady(context);
	}

	/** The ConnectivityManager type of the active network, or Config.TYPE_UNKNOWN with none. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? Config.TYPE_UNKNOWN : info.getType();
	}
}
