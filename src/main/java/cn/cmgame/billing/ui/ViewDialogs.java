package cn.cmgame.billing.ui;

import android.content.Context;

/** Same job as ViewLauncher: a billing view in a Navigator dialog of its own. */
public class ViewDialogs {

    public static void showView(Context context, BaseView view, boolean cancelable) {
        ViewLauncher.showView(context, view, cancelable);
    }
}
