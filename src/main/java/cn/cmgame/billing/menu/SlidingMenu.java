package cn.cmgame.billing.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.cmgame.sdk.util.DeviceInfo;

/**
 * The menu that slides in from the left over the pay view (the user centre): a dialog at the
 * left edge, four fifths of the screen wide, opened and closed by toggle.
 */
public class SlidingMenu {
    private Context mContext;
    private Dialog menuDialog;
    private View menuView;

    public SlidingMenu(Context context) {
        this.mContext = context;
        menuDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public Dialog getMenuDialog() {
        return menuDialog;
    }

    public View getMenuView() {
        return menuView;
    }

    public void setMenu(View view) {
        this.menuView = view;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        menuDialog.setContentView(view);
        Window window = menuDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.width = DeviceInfo.getScreenWidth() * 4 / 5;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setWindowAnimations(android.R.style.Animation_Translucent);
    }

    public void toggle() {
        if (menuDialog.isShowing()) {
            menuDialog.dismiss();
        } else if (menuView != null) {
            menuDialog.show();
        }
    }
}
