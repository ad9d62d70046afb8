package cn.cmgame.billing.ui;

import android.content.Context;

/** Shows a billing view in a Navigator dialog of its own. */
public class ViewLauncher {

    public static void showView(Context context, BaseView view, boolean cancelable) {
        Navigator navigator = new Navigator(context);
        navigator.setCancelable(cancelable);
        navigator.showView(view);
    }
}
