package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import java.util.Stack;

import cn.cmgame.billing.menu.SlidingMenu;
import cn.cmgame.sdk.util.ResourceUtil;

/**
 * The dialog the billing views are shown in. It keeps them on a stack: showing a view pushes it
 * and makes it the content, going back pops it and shows the one below, and the dialog closes
 * when none is left. The back key goes back (the pay view asks for a second press).
 */
public class Navigator extends Dialog {
    private Stack<BaseView> viewStack = new Stack<BaseView>();

    public Navigator(Context context) {
        super(context, themeId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private static int themeId() {
        int id = ResourceUtil.getStyleId("Theme_billing_dialog");
        return id != 0 ? id : android.R.style.Theme_Translucent_NoTitleBar;
    }

    public Stack<BaseView> getViewStack() {
        return viewStack;
    }

    public void showView(BaseView view) {
        view.setParentObj(this);
        viewStack.push(view);
        setContentView(view);
        if (!isShowing()) {
            // As wide as the screen, as the pay view's content makes it: the views size their
            // rows from Dimens (baseWidth), not from a window wrapping them.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            show();
        }
    }

    /** Shows view in place of the top one. */
    public void replaceView(BaseView view) {
        if (!viewStack.isEmpty()) {
            viewStack.pop();
        }
        showView(view);
    }

    public void pop() {
        if (!viewStack.isEmpty()) {
            viewStack.pop();
        }
        if (viewStack.isEmpty()) {
            dismiss();
        } else {
            setContentView(viewStack.peek());
        }
    }

    /** Goes back to the nearest view of the class; message, if any, is shown there. */
    public void backTo(String viewClassName, String message) {
        while (!viewStack.isEmpty() && !viewStack.peek().getClass().getName().equals(viewClassName)) {
            viewStack.pop();
        }
        if (viewStack.isEmpty()) {
            dismiss();
            return;
        }
        setContentView(viewStack.peek());
        if (message != null && message.length() > 0) {
            cn.cmgame.sdk.util.Utils.showToastString(getContext(), message);
        }
    }

    /** Rebuilds the views of the given classes, so they show data that changed beneath them. */
    public void refreshViews(String... viewClassNames) {
        for (BaseView view : viewStack) {
            for (String name : viewClassNames) {
                if (view.getClass().getName().equals(name)) {
                    view.removeAllViews();
                    view.onOrientationChanged();
                }
            }
        }
    }

    /**
     * Goes back to the pay view and opens its sliding menu (menuClass) holding the view of
     * viewClass, the user centre.
     */
    public void showMenuByClass(String menuClass, String viewClass) {
        while (!viewStack.isEmpty() && !(viewStack.peek() instanceof BillingView)) {
            viewStack.pop();
        }
        if (viewStack.isEmpty()) {
            dismiss();
            return;
        }
        BillingView billingView = (BillingView) viewStack.peek();
        setContentView(billingView);
        SlidingMenu menu = billingView.getSlidingMenu();
        if (menu != null && SlidingMenu.class.getName().equals(menuClass)
                && menu.getMenuView() != null && menu.getMenuView().getClass().getName().equals(viewClass)
                && !menu.getMenuDialog().isShowing()) {
            menu.toggle();
        }
    }

    @Override
    public void onBackPressed() {
        if (viewStack.isEmpty()) {
            dismiss();
        } else if (viewStack.peek() instanceof BillingView) {
            ((BillingView) viewStack.peek()).onBackPressed();
        } else {
            viewStack.peek().goBack();
        }
    }

    @Override
    public void dismiss() {
        viewStack.clear();
        super.dismiss();
    }
}
