/*
 * Collects a phone number or mail address and checks its form locally. When the check passes, it
 * shows a SmsCodeCommitView on top, with the account and its type in a Bundle. The handler and
 * bind callback stored on this view are read only when the user presses next, so setting them
 * later still takes effect as long as it happens before that press. onLayout clears and rebuilds
 * every child, so each rebuild creates a new text field and drops whatever was typed.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

/**
 * First step of binding a phone (accountType "3") or a mail address ("2") to the user: asks for
 * it, then goes on to SmsCodeCommitView, which sends the code and binds. Its result goes to the
 * handler (what 1006 when closeOnSuccess) or to the bind callback, as set here.
 */
public class BindView extends BaseView {
    private String accountType;
    private XmlNode user;
    private StartView startView;
    private boolean closeOnSuccess;
    private Handler handler;
    private ResultCallback2 bindCallback;
    private EditText accountEdit;

    public BindView(Context context, String accountType, XmlNode user, StartView startView) {
        super(context);
        this.accountType = accountType;
        this.user = user;
        this.startView = startView;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        onOrientationChanged();
    }

    public void setHandler(boolean closeOnSuccess, Handler handler) {
        this.closeOnSuccess = closeOnSuccess;
        this.handler = handler;
    }

    public void setBindCallback(ResultCallback2 callback) {
        this.bindCallback = callback;
    }

    /**
     * Only "3" means phone. Any other value, null included, is treated as mail.
     */
    private boolean isPhone() {
        return "3".equals(accountType);
    }

    @Override
    public void onLayout() {
        removeAllViews();
        addView(createDefaultTitleBar(isPhone() ? "绑定手机号" : "绑定邮箱"));
        LinearLayout content = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL, Dimens.padding);
        content.addView(createLabel(isPhone() ? "请输入要绑定的手机号码" : "请输入要绑定的邮箱地址", Color.BLACK, Dimens.textSizeNormal));
        accountEdit = createEditText(isPhone() ? "手机号码" : "邮箱地址", 1.0f, isPhone() ? EDIT_TYPE_NUMBER : EDIT_TYPE_NORMAL);
        content.addView(accountEdit);
        content.addView(createStyledButton("下一步", 1.0f, new OnClickListener() {
            public void onClick(View v) {
                // Trimming keeps stray spaces at either end from failing the check in next().
                next(accountEdit.getText().toString().trim());
            }
        }));
        addView(content);
    }

    private void next(String account) {
        // Mail is only checked for being non-empty and containing '@', so "a@" passes while "abc"
        // is refused with a toast.
        if (isPhone() ? !Utils.matchesMobilePattern(account) : (TextUtils.isEmpty(account) || !account.contains("@"))) {
            Utils.showToastString(mContext, isPhone() ? "请输入正确的手机号码" : "请输入正确的邮箱地址");
            return;
        }
        Bundle data = new Bundle();
        data.putString(SmsCodeCommitView.BUNDLE_KEY_ACCOUNT, account);
        data.putString(SmsCodeCommitView.BUNDLE_KEY_ACCOUNT_TYPE, accountType);
        SmsCodeCommitView codeView = new SmsCodeCommitView(mContext, data, user, startView, bindCallback);
        // The handler is forwarded only when one was set. bindCallback is passed to the
        // constructor every time, even when it is null.
        if (handler != null) {
            codeView.setHandler(closeOnSuccess, handler);
        }
        parent.showView(codeView);
    }
}
