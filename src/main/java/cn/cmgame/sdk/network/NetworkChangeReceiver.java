/*
 * Holds the DeviceInfo given at construction and calls its refreshNetworkState on each
 * connectivity broadcast.
 */
package cn.cmgame.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.cmgame.sdk.util.DeviceInfo;

/**
 * Refreshes the DeviceInfo's network type and proxy when connectivity changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private final DeviceInfo deviceInfo;

	public NetworkChangeReceiver(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered to this receiver is ignored; only the connectivity action
		// triggers a refresh.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			deviceInfo.refreshNetworkState();
		}
	}
}
