package unnamed;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows the short start-up notice when the game's activity is created.
 */
public class ToastHelper {

	public static void toast(Activity act) {
		CharSequence name = act.getApplicationInfo().loadLabel(act.getPackageManager());
		Toast.makeText(act, name + " 正在启动...", Toast.LENGTH_SHORT).show();
	}
}
