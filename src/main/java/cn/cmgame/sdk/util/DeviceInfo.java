/*
 * Caches device facts in static fields that every instance shares: screen size, a display density
 * scale, the application context, a Handler, and the current network type with a proxy flag.
 * Either constructor stores the application context, which getCurrentNetworkName and
 * refreshNetworkState later read. initScreen also needs the activity field, so only an instance
 * made with the Activity constructor can measure the screen. refreshNetworkState asks
 * getNetworkTypeName for a name and maps it onto a NetworkType. getNetworkType and isProxy then
 * report the last result until the next refresh.
 */
package cn.cmgame.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.cmgame.sdk.network.NetworkChangeReceiver;
import cn.cmgame.sdk.util.Config.NetworkType;

public class DeviceInfo {
	/**
	 * Defaults that stay in place until initScreen or the setters overwrite them.
	 */
	public static int screenWidth = 480;
	public static int screenHeight = 800;

	/**
	 * Set by either constructor or by setAppContext; refreshNetworkState returns false while it is
	 * still null.
	 */
	protected static Context appContext;
	protected static Handler handler = null;

	/**
	 * Holds the last result of refreshNetworkState and is NONE before the first call.
	 */
	protected static NetworkType networkType = NetworkType.NONE;
	protected static boolean proxy = false;
	/**
	 * Density scale relative to 240 dpi, so 1.0 stands for a 240 dpi screen.
	 */
	protected static float sDpi = 1.0F;
	protected Activity activity;
	protected NetworkChangeReceiver networkReceiver;

	public static void setScreenHeight(int screenHeight) {
		DeviceInfo.screenHeight = screenHeight;
	}

	public static void setScreenWidth(int screenWidth) {
		DeviceInfo.screenWidth = screenWidth;
	}

	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info;
	}

	private String getNetworkTypeName(NetworkInfo info) {
		String typeName = "";
		// Type 1 is ConnectivityManager.TYPE_WIFI; every other type is named from the extra info
		// if present.
		if (info.getType() == 1){
			typeName = "WIFI";
		} else{
			String extra = info.getExtraInfo();
			// With no extra info, the raw type name is returned upper-cased, which
			// refreshNetworkState maps to no known type.
			if (extra == null)
				typeName = info.getTypeName().toUpperCase();
			else {
				typeName = extra.toUpperCase();

				// Checks run in order and the first substring match wins, so an extra such as
				// "cmwap:gprs" upper-cases and becomes CMWAP. An extra that matches nothing is
				// returned upper-cased as it is.
				if (typeName.contains("CMNET"))
					typeName = "CMNET";
				else if (typeName.contains("CMWAP"))
					typeName = "CMWAP";
				else if (typeName.contains("UNINET"))
					typeName = "UNINET";
				else if (typeName.contains("UNIWAP"))
					typeName = "UNIWAP";
				else if (typeName.contains("CTNET")){
					typeName = "CTNET";
				} else if (typeName.contains("CTWAP")) {
					typeName = "CTWAP";
				}
			}
		}
		return typeName;
	}

	public static void setHandler(Handler handler) {
		DeviceInfo.handler = handler;
	}

	public static void setAppContext(Context appContext) {
		DeviceInfo.appContext = appContext;
	}

	public DeviceInfo(Activity activity) {
		this.activity = activity;
		appContext = activity.getApplicationContext();
	}

	public DeviceInfo(Context context) {
		appContext = context;
	}

	public static void setDpi(float dpi) {
		sDpi = dpi;
	}

	public static boolean isProxy() {
		return proxy;
	}

	public static NetworkType getNetworkType() {
		return networkType;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static float getDpi() {
		return sDpi;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Returns null when no network is active; getCurrentNetworkName turns that into an empty
	 * string.
	 */
	public String getNetworkName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		String Ltag = null;

		if (info != null){
			Ltag = getNetworkTypeName(info);
		}
		return Ltag;
	}

	/**
	 * Reads the window manager through the activity field, so the instance must come from the
	 * Activity constructor.
	 */
	public void initScreen() {
		DisplayMetrics metric = new DisplayMetrics();
		Display display = this.activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metric);

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		Utils.log("GameSDK", "Screen_Size=" + screenWidth + "_" + screenHeight);

		// The scale is densityDpi divided by 240: a 320 dpi screen gives about 1.333 and a 160 dpi
		// screen about 0.667.
		final float currentDpi = metric.densityDpi / 240.0F;
		float billingCurrentDpi = currentDpi;

		// Only a 240 dpi screen on a low billing version is scaled down, from 1.0 to 0.7.
		if ((Utils.isBillingLowVersion()) && (240 == metric.densityDpi)) {
			billingCurrentDpi = (float) (billingCurrentDpi * 0.7D);
		}

		Utils.log("GameSDK", "Current      dpi=" + billingCurrentDpi);

		setDpi(billingCurrentDpi);
	}

	public boolean refreshNetworkState() {
		synchronized (this) {
			if (appContext != null) {
				// Reset before the lookup, so that no network or an unrecognised name leaves NONE
				// with no proxy.
				networkType = NetworkType.NONE;
				NetworkType local = NetworkType.NONE;
				proxy = false;

				String name = getCurrentNetworkName();
				if (!"".equals(name)) {
					proxy = false;
				}

				// Only CMWAP sets the proxy flag; WIFI and the other carrier names only choose the
				// type.
				if ("WIFI".equals(name))
					local = NetworkType.WIFI;
				else if ("CMWAP".equals(name)) {
					local = NetworkType.CMWAP;
					proxy = true;
				} else if ("CMNET".equals(name)) {
					local = NetworkType.CMNET;
				} else if ("UNIWAP".equals(name)) {
					local = NetworkType.UNIWAP;
				} else if ("UNINET".equals(name)) {
					local = NetworkType.UNINET;
				} else if ("CTWAP".equals(name)) {
					local = NetworkType.CTWAP;
				} else if ("CTNET".equals(name)) {
					local = NetworkType.CTNET;
				}

				networkType = local;
				// True whenever some active network was named, even if that name mapped to NONE.
				return !"".equals(name);
			}
			return false;
		}
	}

	public String getCurrentNetworkName() {
		String name = getNetworkName(appContext);

		return TextUtils.isEmpty(name) ? "" : name;
	}


	public void initialize() {
		initScreen();
	}
}
