package cn.cmgame.billing.ui;

import android.content.Context;

/** Shows a view over the current window (the sliding menu) in a Navigator of its own. */
public class ViewUtil {

    public static void addSubView(Context context, BaseView view, boolean cancelable) {
        ViewLauncher.showView(context, view, cancelable);
    }
}
