/*
 * Builds the password-recovery screen: an account field plus two buttons, each of which looks up
 * the entered account and picks a recovery route. buildFormLayout assembles the form, delegates
 * the buttons to buildButtonLayout and arranges the rows differently when landscape is set. A
 * click copies the field text into account and validates it for its route. sendRetrieveRequest
 * then fetches the account's info list, and for the first entry whose accounttype equals the route
 * code it shows a ResetPwdView through parent, passing that entry and startView.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.List;

public class RetrivePwdView extends BaseView {
    /**
     * Snapshot of the field text taken at click time; if inputField is null, the previous snapshot
     * is validated and sent again.
     */
    private String account;
    /**
     * Replaced on every buildFormLayout call, and the click handlers read this field rather than a
     * captured local, so they always use the field from the most recent layout.
     */
    private EditText inputField;
    private String initialText;
    private StartView startView;

    public RetrivePwdView(Context context, String initialText, StartView startView) {
        super(context);
        // Both fields are set before onOrientationChanged() is called, so they are in place for
        // any layout it triggers; buildFormLayout reads initialText to prefill the account field.
        this.initialText = initialText;
        this.startView = startView;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        onOrientationChanged();
    }

    private LinearLayout buildFormLayout() {
        LinearLayout container = createLinearContainer(true, true, Gravity.LEFT, Dimens.PADDING_LARGE);
        TextView accountLabel = createLabel("账号", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
        inputField = createEditText("请输入要找回密码的和游戏账号", this.landscape ? 0.5f : 1.0f);
        // A null or empty initialText leaves the field showing only its hint.
        if (!TextUtils.isEmpty(this.initialText)) {
            this.inputField.setText(this.initialText);
        }
        if (this.landscape) {
            container.setGravity(Gravity.CENTER);
            LinearLayout accountRow = alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.PADDING_XLARGE, accountLabel, this.inputField);
            ((LinearLayout.LayoutParams) accountRow.getLayoutParams()).rightMargin = Dimens.PADDING_LARGE * 2 + Dimens.PADDING_SMALL;
            container.addView(accountRow);
            container.addView(createColoredBar(true, 0, Dimens.PADDING_MEDIUM));
            // The landscape branch adds no recovery-method label of its own because
            // buildButtonLayout places it beside the SMS button.
            LinearLayout buttonRow = alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.PADDING_XLARGE, buildButtonLayout());
            ((LinearLayout.LayoutParams) buttonRow.getLayoutParams()).rightMargin = Dimens.PADDING_MEDIUM;
            container.addView(buttonRow);
            container.addView(createColoredBar(true, 0, Dimens.PADDING_XLARGE));
        } else {
            // Portrait shows the recovery-method label on its own line, while landscape gets it
            // from buildButtonLayout, so the label appears once in either orientation.
            TextView methodLabel = createLabel("找回方式", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
            container.addView(accountLabel);
            container.addView(createColoredBar(true, 0, Dimens.PADDING_SMALL));
            container.addView(this.inputField);
            container.addView(createColoredBar(true, 0, Dimens.PADDING_MEDIUM));
            container.addView(methodLabel);
            container.addView(createColoredBar(true, 0, Dimens.PADDING_SMALL));
            container.addView(buildButtonLayout());
            container.addView(createColoredBar(true, 0, Dimens.PADDING_LARGE * 3));
        }
        return container;
    }

    private LinearLayout buildButtonLayout() {
        LinearLayout buttonContainer = createLinearContainer(true, true, this.landscape ? Gravity.CENTER : Gravity.LEFT, 0);
        // Both buttons take half weight in landscape and full weight in portrait, the same as the
        // input field.
        Button smsButton = createSelectableButton("短信找回", true, this.landscape ? 0.5f : 1.0f, Dimens.TEXT_SIZE_BUTTON, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the text at click time picks up any edits made after the form was built.
                if (RetrivePwdView.this.inputField != null) {
                    RetrivePwdView.this.account = RetrivePwdView.this.inputField.getText().toString();
                }
                if (TextUtils.isEmpty(RetrivePwdView.this.account)) {
                    Utils.showToastString(RetrivePwdView.this.mContext, "输入框不能为空");
                } else if (!Utils.isDigitsOnly(RetrivePwdView.this.account) || Utils.matchesMobilePattern(RetrivePwdView.this.account)) {
                    // The SMS route sends code "3", which both the accountinfolist match and the
                    // failure toast key on.
                    RetrivePwdView.this.sendRetrieveRequest(RetrivePwdView.this.account, "3");
                } else {
                    Utils.showToastString(RetrivePwdView.this.mContext, "请输入有效的移动手机号码！");
                }
            }
        });
        Button emailButton = createSelectableButton("邮箱找回", true, this.landscape ? 0.5f : 1.0f, Dimens.TEXT_SIZE_BUTTON, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RetrivePwdView.this.inputField != null) {
                    RetrivePwdView.this.account = RetrivePwdView.this.inputField.getText().toString();
                }
                if (TextUtils.isEmpty(RetrivePwdView.this.account)) {
                    Utils.showToastString(RetrivePwdView.this.mContext, "输入框不能为空");
                } else if (!Utils.isValidEmail(RetrivePwdView.this.account)) {
                    Utils.showToastString(RetrivePwdView.this.mContext, "邮箱地址不合法");
                } else {
                    RetrivePwdView.this.sendRetrieveRequest(RetrivePwdView.this.account, "2");
                }
            }
        });
        buttonContainer.addView(createColoredBar(true, 0, Dimens.PADDING_SMALL));
        // In landscape the method label and SMS button share one centred row; portrait stacks the
        // bare SMS button above the email button.
        if (this.landscape) {
            TextView methodLabel = createLabel("找回方式", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
            LinearLayout methodRow = alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.PADDING_XLARGE, methodLabel, smsButton);
            ((LinearLayout.LayoutParams) methodRow.getLayoutParams()).rightMargin = Dimens.PADDING_LARGE * 3;
            buttonContainer.addView(methodRow);
        } else {
            buttonContainer.addView(smsButton);
        }
        buttonContainer.addView(createColoredBar(true, 0, Dimens.PADDING_SMALL));
        buttonContainer.addView(emailButton);
        return buttonContainer;
    }

    private void sendRetrieveRequest(String account, final String type) {
        // Looks up the account using the client voucher from LoginManager; type is final so both
        // callbacks can compare against the route code.
        AccountApi.getAccountInfo(account, LoginManager.getClientVoucher(), null, "", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                XmlNode response = (XmlNode) result;
                // Only the first entry whose accounttype equals the route code opens ResetPwdView;
                // if the list is null or holds no such entry, the callback ends with no view
                // change and no toast.
                List<XmlNode> accountList = response.findNode("accountinfolist").getChildren();
                if (accountList != null) {
                    for (XmlNode accountInfo : accountList) {
                        if (type.equals(accountInfo.get("accounttype"))) {
                            RetrivePwdView.this.parent.showView(new ResetPwdView(RetrivePwdView.this.mContext, accountInfo, RetrivePwdView.this.startView));
                            return;
                        }
                    }
                }
            }

            @Override
            public void onFailure(String errorCode, String message) {
                // The failure toast depends on the route: code "3" reports that the account has no
                // bound phone number, and "2" reports that it has no bound email.
                if (type.equals("3")) {
                    Utils.showToastString(RetrivePwdView.this.mContext, "该账号未绑定手机号，请尝试其他方式找回密码");
                } else if (type.equals("2")) {
                    Utils.showToastString(RetrivePwdView.this.mContext, "该账号未绑定邮箱，请尝试其他方式找回密码");
                }
            }
        });
    }

    @Override // cn.cmgame.billing.ui.BaseView
    public void onLayout() {
        // Portrait stacks a logo bar, a user title bar and a large divider above the form;
        // onLandscapeLayout uses one default title bar and a small divider instead.
        addView(createLogoTitleBar());
        addView(createUserTitleBar("找回密码"));
        addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.PADDING_LARGE));
        addView(buildFormLayout());
    }

    @Override // cn.cmgame.billing.ui.BaseView
    public void onLandscapeLayout() {
        addView(createDefaultTitleBar("找回密码"));
        addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.PADDING_SMALL));
        addView(buildFormLayout());
    }
}
