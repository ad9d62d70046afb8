/*
 * Builds the security-settings screen for one account, driven by the accountInfo node passed in.
 * The upper section toggles password payment. When the node has no tel value, it also offers a
 * phone-binding button that opens BindView. The lower section either sets a first password or
 * changes an existing one; the constructor picks which from registermode. Each action calls
 * AccountApi and updates the UI in its callback: the toggle writes pwdpay back into accountInfo
 * and messages billingView's handler, while setting or changing a password reports through
 * billingView or LoginManager.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

public class SecuritySetView extends BaseView {
    /**
     * May be null; every use checks it before notifying the billing screen.
     */
    private BillingView billingView;
    /**
     * Shared node read for uid, ub, tel and identityid; togglePwdPay writes the pwdpay attribute
     * back into it after a successful change.
     */
    private XmlNode accountInfo;
    /**
     * Kept as a field so the toggle callbacks can relabel it after the server replies.
     */
    private Button toggleButton;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    /**
     * Current password-payment state; it is flipped before the request and flipped back if the
     * request fails.
     */
    private boolean pwdPayEnabled;
    /**
     * Fixed at construction: true shows old and new password fields and routes the save to
     * changePassword, while false shows only the new field and routes to submitNewPassword.
     */
    private boolean modifyMode;

    public SecuritySetView(Context context, XmlNode accountInfo, BillingView billingView) {
        super(context);
        this.billingView = billingView;
        this.accountInfo = accountInfo;
        // Comparing against the literal means a missing pwdpay or registermode attribute yields
        // false for either flag; for example, a node with no registermode gets the set-password
        // form.
        pwdPayEnabled = "1".equals(this.accountInfo.get("pwdpay"));
        modifyMode = "0".equals(this.accountInfo.get("registermode"));
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.LEFT);
        onOrientationChanged();
    }

    private LinearLayout buildPayLayout() {
        LinearLayout container = createLinearContainer(true, true, Gravity.LEFT, 0);
        TextView titleLabel = createLabel("启用密码支付", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
        // The label names the action a click performs, "关闭" while password payment is on and "启用"
        // while it is off, and togglePwdPay keeps it in sync.
        toggleButton = createStyledButton(pwdPayEnabled ? "关闭" : "启用", landscape ? 0.1f : 0.2f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecuritySetView.this.togglePwdPay();
            }
        });
        toggleButton.setPadding(0, Dimens.PADDING_TINY, 0, Dimens.PADDING_TINY);
        // Landscape splits the description over two lines with an explicit CRLF; the text is
        // otherwise the same in both orientations.
        TextView descLabel = createLabel(landscape ?
                "启用密码支付功能后，每次支付都需要验证和游戏\r\n账户的密码" :
                "启用密码支付功能后，每次支付都需要验证和游戏账户的密码",
                Color.LTGRAY, Dimens.TEXT_SIZE_SMALL);
        TextView bindLabel = createLabel("绑定手机", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
        Button bindButton = createStyledButton("绑定", landscape ? 0.1f : 0.2f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the shared accountInfo so the bind screen works on the same account node.
                BindView bindView = new BindView(SecuritySetView.this.mContext, "3", SecuritySetView.this.accountInfo, null);
                SecuritySetView.this.parent.showView(bindView);
            }
        });
        bindButton.setPadding(0, Dimens.PADDING_TINY, 0, Dimens.PADDING_TINY);
        TextView bindDesc = createLabel("绑定手机号，享受更安全便捷的支付体验",
                Color.LTGRAY, Dimens.TEXT_SIZE_SMALL);
        if (landscape) {
            LinearLayout leftContainer = alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.PADDING_TINY, titleLabel, descLabel);
            LinearLayout payRow = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, Dimens.PADDING_TINY, leftContainer, toggleButton);
            payRow.setPadding(Dimens.PADDING_LARGE, Dimens.PADDING_MEDIUM, Dimens.PADDING_LARGE, Dimens.PADDING_MEDIUM);
            container.addView(payRow);
            // The phone-binding block is added only when tel is null or empty, so an account with
            // a bound phone shows just the payment toggle.
            if (TextUtils.isEmpty(accountInfo.get("tel"))) {
                container.addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.PADDING_MEDIUM));
                LinearLayout bindTextGroup = alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.PADDING_TINY, bindLabel, bindDesc);
                LinearLayout bindContainer = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, bindTextGroup, bindButton);
                bindContainer.setPadding(Dimens.PADDING_LARGE, Dimens.PADDING_MEDIUM, Dimens.PADDING_LARGE, Dimens.PADDING_MEDIUM);
                container.addView(bindContainer);
            }
        } else {
            // Portrait puts the title and toggle on one row with the description below, inside a
            // padded block.
            LinearLayout leftContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
            leftContainer.setPadding(Dimens.PADDING_LARGE, Dimens.PADDING_MEDIUM, Dimens.PADDING_LARGE, Dimens.PADDING_MEDIUM);
            leftContainer.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, titleLabel, toggleButton));
            leftContainer.addView(descLabel);
            container.addView(leftContainer);
            if (TextUtils.isEmpty(accountInfo.get("tel"))) {
                container.addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.PADDING_MEDIUM));
                LinearLayout bindContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
                bindContainer.setPadding(Dimens.PADDING_LARGE, Dimens.PADDING_MEDIUM, Dimens.PADDING_LARGE, Dimens.PADDING_MEDIUM);
                bindContainer.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, bindLabel, bindButton));
                bindContainer.addView(bindDesc);
                container.addView(bindContainer);
            }
        }
        return container;
    }

    private void togglePwdPay() {
        // Flipped before the request so that the value sent and both callbacks use the target
        // state; for example, when payment is enabled it becomes false and "0" is sent.
        pwdPayEnabled = !pwdPayEnabled;
        AccountApi.setPayPwdEnabled(accountInfo.get("uid"), accountInfo.get("ub"),
                pwdPayEnabled ? "1" : "0", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // Relabels the button and records the new state in accountInfo only after the
                // server accepts it.
                toggleButton.setText(pwdPayEnabled ? "关闭" : "启用");
                accountInfo.set("pwdpay", pwdPayEnabled ? "1" : "0");
                if (billingView != null) {
                    // Message 1006 goes to the billing view's handler only after a successful
                    // change.
                    billingView.getHandler().sendEmptyMessage(1006);
                }
                Utils.showToastString(mContext, pwdPayEnabled ? "启用密码支付设置成功" : "取消密码支付设置成功");
            }

            @Override
            public void onFailure(String errorCode, String message) {
                // Restores the state held before the click and relabels the button to match it.
                pwdPayEnabled = !pwdPayEnabled;
                toggleButton.setText(pwdPayEnabled ? "关闭" : "启用");
                Utils.showToastString(mContext, "密码支付设置失败");
            }
        });
    }

    private LinearLayout buildPasswordLayout() {
        LinearLayout container = createLinearContainer(true, true, Gravity.LEFT, Dimens.PADDING_LARGE);
        // The title and save-button wording switch between setting and modifying on modifyMode.
        TextView titleLabel = createLabel(!modifyMode ? "设置密码" : "修改密码", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
        // oldPasswordField is always built and masked so the checkbox can toggle it, but it is
        // added to the layout only in modify mode.
        oldPasswordField = createEditText("请输入6-18位数字或字母",
                landscape ? 0.4f : 1.0f);
        oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        TextView oldPwdLabel = createLabel("原密码", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
        newPasswordField = createEditText("请输入6-18位数字或字母",
                landscape ? 0.4f : 1.0f);
        newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        TextView newPwdLabel = createLabel("新密码", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
        CheckBox showPwdCheckbox = createCheckBox("显示密码", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
        // Switches both fields together between masked and plain display, whichever of them is on
        // screen.
        showPwdCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(isChecked);
                if (isChecked) {
                    oldPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        Button saveButton = createStyledButton(!modifyMode ? "保存设置" : "保存修改",
                landscape ? 0.15f : 0.25f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = oldPasswordField.getText().toString();
                String newPwd = newPasswordField.getText().toString();
                // In set mode only the new password is validated and the old field's text is
                // ignored; in modify mode both must pass isValidPassword, otherwise no request is
                // sent.
                if (!modifyMode) {
                    if (!AccountApi.isValidPassword(newPwd)) {
                        Utils.showToastString(mContext, "密码必须由6-18位数字或字母构成");
                    } else {
                        submitNewPassword(newPwd);
                    }
                } else if (AccountApi.isValidPassword(oldPwd) && AccountApi.isValidPassword(newPwd)) {
                    changePassword(oldPwd, newPwd);
                } else {
                    Utils.showToastString(mContext, "密码必须由6-18位数字或字母构成");
                }
            }
        });
        saveButton.setPadding(0, Dimens.PADDING_TINY, 0, Dimens.PADDING_TINY);
        container.addView(titleLabel);
        container.addView(createColoredBar(true, 0, Dimens.PADDING_LARGE));
        // Landscape puts each label and field on one row, with the checkbox and save button at the
        // ends of the last row.
        if (landscape) {
            if (modifyMode) {
                LinearLayout oldPwdRow = alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.PADDING_MEDIUM, oldPwdLabel, oldPasswordField);
                container.addView(oldPwdRow);
                container.addView(createColoredBar(true, 0, Dimens.PADDING_LARGE));
                LinearLayout newPwdGroup = alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.PADDING_MEDIUM, newPwdLabel, newPasswordField, showPwdCheckbox);
                LinearLayout newPwdRow = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, newPwdGroup, saveButton);
                container.addView(newPwdRow);
            } else {
                LinearLayout newPwdGroup = alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.PADDING_MEDIUM, newPasswordField, showPwdCheckbox);
                LinearLayout newPwdRow = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, newPwdGroup, saveButton);
                container.addView(newPwdRow);
            }
        } else {
            // Portrait shows the field labels only in modify mode; in set mode the new field
            // stands alone under the title.
            if (modifyMode) {
                container.addView(oldPwdLabel);
                container.addView(createColoredBar(true, 0, Dimens.PADDING_TINY));
                container.addView(oldPasswordField);
                container.addView(createColoredBar(true, 0, Dimens.PADDING_LARGE));
                container.addView(newPwdLabel);
                container.addView(createColoredBar(true, 0, Dimens.PADDING_TINY));
            }
            container.addView(newPasswordField);
            container.addView(createColoredBar(true, 0, Dimens.PADDING_LARGE));
            LinearLayout actionRow = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, showPwdCheckbox, saveButton);
            container.addView(actionRow);
        }
        return container;
    }

    @Override
    public void onLayout() {
        // Portrait adds a logo bar and a user title bar, while onLandscapeLayout uses one default
        // title bar and a smaller first divider; both then add the same two sections.
        addView(createLogoTitleBar());
        addView(createUserTitleBar("安全设置"));
        addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.PADDING_LARGE));
        addView(buildPayLayout());
        addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.PADDING_LARGE));
        addView(buildPasswordLayout());
    }

    @Override
    public void onLandscapeLayout() {
        addView(createDefaultTitleBar("安全设置"));
        addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.PADDING_SMALL));
        addView(buildPayLayout());
        addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.PADDING_LARGE));
        addView(buildPasswordLayout());
    }

    private void submitNewPassword(String password) {
        // Sends the phone number saved in LoginManager and the node's identityid alongside uid and
        // ub.
        AccountApi.setPassword(accountInfo.get("uid"), accountInfo.get("ub"), LoginManager.getInstance().getSavedPhoneNumber(),
                password, accountInfo.get("identityid"), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // On success the new field is cleared and billingView is told the account now has
                // a password.
                newPasswordField.setText("");
                Utils.showToastString(mContext, "设置密码成功");
                if (billingView != null) {
                    billingView.setHasPassword();
                }
            }

            @Override
            public void onFailure(String errorCode, String message) {
                Utils.showToastString(mContext, "设置密码失败");
            }
        });
    }

    /**
     * newPwd is final so the success callback can store it.
     */
    private void changePassword(String oldPwd, final String newPwd) {
        AccountApi.modifyPassword(accountInfo.get("uid"), accountInfo.get("ub"), oldPwd,
                newPwd, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                oldPasswordField.setText("");
                newPasswordField.setText("");
                // The new password is saved through LoginManager only after the server confirms
                // the change; on failure both fields keep their text.
                LoginManager.getInstance().savePassword(newPwd);
                Utils.showToastString(mContext, "修改密码成功");
            }

            @Override
            public void onFailure(String errorCode, String message) {
                Utils.showToastString(mContext, "修改密码失败");
            }
        });
    }
}
