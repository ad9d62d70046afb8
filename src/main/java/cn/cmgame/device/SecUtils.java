package cn.cmgame.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Whether SMS-intercepting software is installed: the apps, other than this one, that ask to
 * receive text messages.
 */
public class SecUtils {

	private static SecUtils instance;

	private final Context context;

	private SecUtils(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SecUtils getInstance(Context context) {
		if (instance == null) {
			instance = new SecUtils(context);
		}
		return instance;
	}

	/** How many other installed apps can receive (and so intercept) SMS. */
	public int sumMatchedValues() {
		int sum = 0;
		try {
			List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
			for (PackageInfo info : packages) {
				if (info.requestedPermissions == null || info.packageName.equals(context.getPackageName())) {
					continue;
				}
				for (String permission : info.requestedPermissions) {
					if ("android.permission.RECEIVE_SMS".equals(permission)) {
						sum++;
						break;
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return sum;
	}
}
