package cn.cmgame.billing.internal;

import android.content.Context;
import android.os.Handler;

import cn.cmgame.sdk.util.DeviceInfo;

/**
 * The billing SDK's engine: its application context and handler.
 */
public class BillingManager {

	public static Context getContext() {
		return DeviceInfo.getAppContext();
	}

	public static Handler getHandler() {
		return DeviceInfo.getHandler();
	}
}
