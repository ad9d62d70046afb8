/*
 * Builds a prompt label inside a padded container and hands it, together with both listeners, to
 * BaseView's two-button dialog builder.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.util.Dimens;

/**
 * The second confirmation before an SMS charge, asked when the charge configuration says
 * payconfirm 1: cancel or pay.
 */
public class BillingConfirmView extends BaseView {

    public BillingConfirmView(Context context) {
        super(context);
    }

    public void showConfirm(View.OnClickListener cancelListener, View.OnClickListener okListener) {
        LinearLayout body = createLinearContainer(true, false, Gravity.CENTER, Dimens.padding);
        TextView text = createLabel("本次支付将以短信方式扣取话费，是否确认支付？", Color.BLACK, Dimens.textSizeNormal);
        text.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);
        body.addView(text);
        // The listeners are passed cancel first and ok second, in the same order as this method's
        // parameters. show() runs here, so each showConfirm call opens a new dialog.
        createTwoButtonDialog("确认支付", "取消", "确认", cancelListener, okListener, body).show();
    }
}
