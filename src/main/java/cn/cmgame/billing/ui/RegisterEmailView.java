/*
 * A two-step sign-up page: step 0 collects an email and password and registers the account; if the
 * registered name does not match the mobile-number pattern, step 1 asks the user to bind a mobile
 * number by SMS code. The layout callbacks build a shared contentLayout that showPage swaps
 * between the two forms, each headed by a step indicator. The forms write the input fields that
 * later click handlers and dialogs read and clear. A verify-code request needs a secondary user
 * from LoginManager and a CountdownTimer created first, because request failures are reported
 * through that timer.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ActionCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

public class RegisterEmailView extends BaseView {

    /**
     * Start screen to refresh once registration or binding finishes; every use except the login
     * dialog checks it for null first.
     */
    private StartView startView;

    private EditText emailInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private EditText codeInput;

    /**
     * Container replaced by each layout callback and emptied and refilled by showPage; the form
     * builders use a local of the same name, not this field.
     */
    private LinearLayout contentLayout;
    private TextView getCodeButton;

    /**
     * Created anew on each accepted get-code tap, just before the SMS request, so
     * requestVerifyCode's failure handler always finds one.
     */
    private CountdownTimer countdownTimer;

    /**
     * Last secondary user read by bindPhone; it supplies the uid and ub sent with the bind
     * request.
     */
    private XmlNode userInfo;

    public RegisterEmailView(Context context, StartView startView) {
        super(context);
        this.startView = startView;

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        onOrientationChanged();
    }

    /**
     * Sends the SMS request only when a secondary user exists, passing its "ub" value. With no
     * user it does nothing, and the countdown already started by the caller keeps running.
     */
    private void sendPhoneVerifyCode(String phoneNumber) {
        if(LoginManager.getInstance().getSecondaryUser() != null) {
            String ub = LoginManager.getInstance().getSecondaryUser().get("ub");
            requestVerifyCode(phoneNumber, ub);
        }
    }

    /**
     * Registers email with type 2. The only caller passes fromClientApp as false, so the flag is
     * sent as 0. On success the name is saved and any saved password is cleared; step 1 follows
     * only when the name is not a mobile number.
     */
    private void registerEmail(final String email, boolean fromClientApp,
                               final String password) {
        // The second argument makes the progress dialog non-cancelable until a callback dismisses
        // it.
        showProgressDialog("\u6b63\u5728\u4e3a\u60a8\u6ce8\u518c...", false);

        // Value read from the game info under "usr-tb-cid" and forwarded unchanged as the last
        // registration argument.
        String clienttb = BillingManager.getInstance().getGameInfo().get("usr-tb-cid");

        // Kept as a string and parsed on the next line, so the request carries the int 2.
        String upType = "2"; // email registration

        AccountApi.register(email, Integer.parseInt(upType),
                LoginManager.getClientVoucher(), "", fromClientApp ? 1 : 0, password, clienttb,
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        dismissProgressDialog();
                        LoginManager.getInstance().saveUsername(email);
                        LoginManager.getInstance().clearSavedPassword();
                        // A name that matches the mobile pattern gets no binding step; the start
                        // screen is refreshed right away.
                        if (!Utils.matchesMobilePattern(email)) {
                            //邮箱注册
                            showPage(1, createPhoneForm());
                        } else {
                            //手机注册
                            if (startView != null) {
                                startView.refresh();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String status, String exception) {
                        dismissProgressDialog();
                        // Status 2002 shows a toast, 2003 opens a dialog that offers to log in
                        // with the typed email, and -2 shows the server's own message. Any other
                        // status shows a generic failure toast.
                        if ("2002".equals(status)) {
                            //邮箱被注册
                            Utils.showToastString(mContext, "您输入的邮箱已被注册，请重新输入");
                        } else if ("-2".equals(status)) {
                            Utils.showToastString(mContext, exception);
                        } else if ("2003".equals(status)) {
                            showEmailRegisteredDialog();
                        } else {
                            //未知错误
                            Utils.showToastString(mContext, "注册失败");

                        }

                        // After any failure, an empty client voucher triggers a fetch with no
                        // callback, so the next attempt can send a fresh one.
                        if (TextUtils.isEmpty(LoginManager.getClientVoucher())) {
                            // No client voucher; request a new one
                            LoginManager.getInstance().fetchClientVoucher((ActionCallback) null);
                        }
                    }
                });
    }

    /**
     * Dialog shown when the bind call fails with 2001. Its only button clears both the phone and
     * code inputs so the user starts over with another number.
     */
    private void showPhoneBoundDialog() {
        LinearLayout contentLayout = createLinearContainer(true, false,
                Gravity.CENTER, Dimens.spacingLarge);

        TextView phoneBoundLabel = createLabel(
                "该号码已被绑定，请使用其他中国移动手机号。", Color.DKGRAY, Dimens.textSizeNormal);
        contentLayout.addView(phoneBoundLabel);

        Dialog phoneBoundDialog = createOneButtonDialog("", "好的",
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissDialog();

                        // phone number and sms may be already filled, clear
                        // them.
                        phoneInput.setText("");
                        codeInput.setText("");
                    }
                }, contentLayout);
        phoneBoundDialog.show();
    }

    /**
     * Shown when a number fails the mobile pattern, from either the get-code or the confirm
     * button. Dismissing it clears only the phone input and leaves any typed code.
     */
    private void showOverseasPhoneDialog() {

        LinearLayout contentLayout = createLinearContainer(true, false,
                Gravity.CENTER, Dimens.spacingLarge);

        TextView phoneBoundLabel = createLabel("暂不支持非中国移动号码注册",
                Color.DKGRAY, Dimens.textSizeNormal);
        contentLayout.addView(phoneBoundLabel);

        Dialog getEnterpriseCodeDialog = createOneButtonDialog("", "知道了",
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        phoneInput.setText("");
                    }
                }, contentLayout);

        getEnterpriseCodeDialog.show();
    }

    /**
     * Opened for registration status 2003. The first button opens the password login view,
     * prefilled with the text now in emailInput. The second clears the email and password inputs
     * so a different email can be entered.
     */
    private void showEmailRegisteredDialog() {
        LinearLayout contentLayout = createLinearContainer(true, false, Gravity.CENTER, Dimens.spacingLarge);

        TextView narrative = createLabel("该邮箱已被注册，是否立即使用该账号登录？", Color.DKGRAY, Dimens.textSizeLarge);
        contentLayout.addView(narrative);

        Dialog dialog = createTwoButtonDialog("", "立即登录", "其他邮箱注册", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                LoginPwdView view = new LoginPwdView(mContext, startView, emailInput.getText().toString(), null);
                parent.showView(view);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (emailInput != null) {
                    emailInput.setText("");
                }
                if (passwordInput != null) {
                    passwordInput.setText("");
                }
            }
        }, contentLayout);

        dialog.show();
    }


    /**
     * Every bind error is logged with its status first. Then 1006 toasts a wrong-code message,
     * 2001 opens the phone-bound dialog, -2 shows the server message, and anything else shows a
     * generic failure.
     */
    private void handleBindError(String errorCode, String e) {
        Utils.log("GameSDK", "exception:" + e + ";status:" + errorCode);
        if ("1006".equals(errorCode)) {
            Utils.showToastString(mContext, "验证码错误，请重新输入验证码");
        } else if ("2001".equals(errorCode)) {
            showPhoneBoundDialog();
        } else if ("-2".equals(errorCode)) {
            Utils.showToastString(mContext, e);
        } else {
            Utils.showToastString(mContext, "绑定失败！");

        }
    }

    /**
     * Binds phoneNumber with type "3" to the secondary user's uid and ub. With no secondary user
     * the progress dialog is closed at once and nothing else happens.
     */
    private void bindPhone(final String phoneCode, final String phoneNumber) {
        showProgressDialog("正在处理...", false);
        // The account this page registered is bound; nothing is requested without it.
        userInfo = LoginManager.getInstance().getSecondaryUser();
        if (userInfo != null) {
            AccountApi.bindAccount(userInfo.get("uid"),
                    userInfo.get("ub"), phoneCode, "3", phoneNumber, new ResultCallback() {
                        @Override
                        public void onSuccess(Object resultBundle) {
                            dismissProgressDialog();
                            // On success the start screen is refreshed first, then the number is
                            // stored under "tel" on the secondary user.
                            if (startView != null) {
                                startView.refresh();
                            }
                            LoginManager.getInstance().getSecondaryUser().set("tel", phoneNumber);
                        }

                        @Override
                        public void onFailure(String errorCode, String e) {
                            dismissProgressDialog();
                            handleBindError(errorCode, e);
                        }
                    });
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * The URL parameter receives the user's "ub" value from sendPhoneVerifyCode, and an empty
     * string is sent in the second position. Success needs no action because the countdown is
     * already running. A failure is passed to the timer, so countdownTimer must be set before this
     * is called.
     */
    private void requestVerifyCode(String phoneNumber, String URL) {
        AccountApi.requestSmsCode(phoneNumber, "", URL, new ResultCallback() {
            @Override
            public void onSuccess(Object resultBundle) {
                // do nothing
            }

            @Override
            public void onFailure(String errorCode, String e) {
                countdownTimer.onError(errorCode, e);
            }

        });
    }


    /**
     * Page 0 marks the first label of the step indicator and page 1 the second. Before a layout
     * callback has created contentLayout, the call does nothing.
     */
    public void showPage(int page, View contentView) {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            contentLayout.addView(createStepIndicator(page, new String[]{
                    "密码设置", "手机绑定"}));
            contentLayout.addView(contentView);

        }
    }

    /**
     * Builds a logo bar, a user title bar and a normal-height spacer, then a full-size content
     * area. Each run starts again at page 0, rebuilding emailInput and passwordInput.
     */
    @Override
    public void onLayout() {
        addView(createLogoTitleBar());
        addView(createUserTitleBar("邮箱注册"));
        addView(createColoredBar(true, Dimens.barColor, Dimens.spacingNormal));

        contentLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Default to email form
        showPage(0,createEmailForm());
        addView(contentLayout);
    }

    /**
     * Same content area as onLayout, but with one default title bar and only a tiny spacer, which
     * leaves more height for the form.
     */
    @Override
    public void onLandscapeLayout() {
        addView(createDefaultTitleBar("邮箱注册"));
        addView(createColoredBar(true, Dimens.barColor, Dimens.spacingTiny));

        contentLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Default to email form
        showPage(0,createEmailForm());
        addView(contentLayout);
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
    }

    /**
     * Builds the step-0 form. In landscape the inputs and button take weight 0.5 and sit in
     * label/field rows; in portrait each control is stacked at weight 1.0 with spacer bars
     * between. It reassigns emailInput and passwordInput, which the register button and the
     * dialogs read later.
     */
    public LinearLayout createEmailForm() {
        LinearLayout contentLayout = createLinearContainer(true, true, landscape ? Gravity.CENTER : Gravity.LEFT, Dimens.spacingNormal);
        LinearLayout.LayoutParams contentLP = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        contentLP.height = LayoutParams.MATCH_PARENT;

        final TextView userLabel = createLabel("账号", Color.BLACK, Dimens.textSizeNormal);
        emailInput = createEditText("请输入注册邮箱", landscape ? 0.5f : 1.0f);

        final TextView passwordLabel = createLabel("密码", Color.BLACK, Dimens.textSizeNormal);

        // The trailing 1 is the extra createEditText option used only for this password field; the
        // check box below switches its masking.
        passwordInput = createEditText("请输入6-18位数字或字母", landscape ? 0.5f : 1.0f, 1);

        final CheckBox showPasswordCheck = createCheckBox("显示密码", Color.GRAY, Dimens.textSizeNormal);
        showPasswordCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checked shows the password as plain text; unchecked masks it again.
                        showPasswordCheck.setChecked(isChecked);
                        if (isChecked) {
                            passwordInput
                                    .setTransformationMethod(HideReturnsTransformationMethod
                                            .getInstance());
                        } else {
                            passwordInput
                                    .setTransformationMethod(PasswordTransformationMethod
                                            .getInstance());
                        }
                    }
                });



        Button registerButton = createSelectableButton("确定", true,
                landscape ? 0.5f : 1.0f, Dimens.textSizeNormal, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checks stop at the first failure, each with its own toast: empty email,
                        // empty password, email format, then the 6–18 digit-or-letter password
                        // rule.
                        String emailString = emailInput.getText().toString();
                        String passwordString = passwordInput.getText().toString();


                        if (TextUtils.isEmpty(emailString)) {
                            Utils.showToastString(mContext, "请输入账号名称");
                            return;
                        }

                        if (TextUtils.isEmpty(passwordString)) {
                            Utils.showToastString(mContext, "请输入密码");
                            return;
                        }
                        if (!Utils.isValidEmail(emailString)) {
                            Utils.showToastString(mContext, "您输入的邮箱不正确！");
                            return;
                        }

                        if (!AccountApi.isValidPassword(passwordString)) {
                            Utils.showToastString(mContext, "密码必须由6-18位数字或字母构成");
                            return;
                        }
                        // Request registration with web service
                        registerEmail(emailString, false, passwordString);
                        // This event is reported once registerEmail returns, whatever the server's
                        // later answer, so it counts submitted attempts.
                        LoginManager.reportRegisterEvent(mContext, "E0010_0",
                                "2", emailString);
                    }

                });

        TextView mobileRegisterLabel = createUnderlinedLink("使用手机号注册",
                Color.GRAY,
                Dimens.textSizeNormal,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Going back leaves this page for the mobile-number sign-up path.
                        goBack();
                    }
                });

        if (landscape) {
            contentLayout.setPadding(Dimens.spacingNormal, Dimens.spacingSmall, Dimens.spacingNormal, Dimens.spacingSmall);

            LinearLayout emailRow = alignViews(Dimens.Alignment.ALIGN_CENTER, true,
                    Dimens.spacingNormal, userLabel, emailInput);
            contentLayout.addView(emailRow);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingTiny));

            LinearLayout passwordRow = alignViews(Dimens.Alignment.ALIGN_CENTER, true,
                    Dimens.spacingNormal, passwordLabel, passwordInput);
            contentLayout.addView(passwordRow);

            // The check box and the mobile link are pushed to opposite ends of a row half the
            // content width. The row is indented by 2 × spacingNormal − spacingMin; for example,
            // spacing 10 with a minimum of 2 gives 18, so it lines up under the input column.
            LinearLayout newRow = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH,
                    true, 0, showPasswordCheck, mobileRegisterLabel);
            ((LinearLayout.LayoutParams)newRow.getLayoutParams()).width = (int)(0.5 * Dimens.contentWidth);
            ((LinearLayout.LayoutParams)newRow.getLayoutParams()).leftMargin =
                    Dimens.spacingNormal * 2 - Dimens.spacingMin;

            contentLayout.addView(newRow);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingSmall));

            LinearLayout registerRow =
                    alignViews(Dimens.Alignment.ALIGN_CENTER,
                            true, 0, registerButton);
            ((LinearLayout.LayoutParams) registerRow.getLayoutParams()).leftMargin =
                    Dimens.spacingNormal * 2 - Dimens.spacingMin;
            contentLayout.addView(registerRow);

        } else {
            //竖屏账号密码
            contentLayout.addView(userLabel);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingTiny));
            contentLayout.addView(emailInput);

            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal));

            contentLayout.addView(passwordLabel);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingTiny));
            contentLayout.addView(passwordInput);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal));
            contentLayout.addView(showPasswordCheck);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal * 3));
            contentLayout.addView(registerButton);


            // Weight 1 with bottom gravity makes this holder fill the remaining height, so the
            // mobile sign-up link sits at the bottom of the portrait form.
            LinearLayout mobileRegisterView = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
            mobileRegisterView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            mobileRegisterView.addView(mobileRegisterLabel);
            contentLayout.addView(mobileRegisterView);
        }


        return contentLayout;
    }

    /**
     * Builds the step-1 form and reassigns phoneInput, codeInput and getCodeButton. The
     * phone-bound and overseas dialogs clear these fields, and the countdown drives getCodeButton.
     * Gravity is left in both orientations.
     */
    public LinearLayout createPhoneForm() {
        LinearLayout contentLayout = createLinearContainer(true, true, landscape ? Gravity.LEFT : Gravity.LEFT, Dimens.spacingNormal);

        final TextView phoneLabel = createLabel("手机号", Color.BLACK, Dimens.textSizeNormal);
        phoneInput = createEditText("请输入移动手机号码", landscape ? 0.4f : 1.0f);

        final TextView carrierHintLabel = createLabel(
                "暂不支持非中国移动号码注册", Color.GRAY, Dimens.textSizeSmall);

        final TextView verifyCodeLabel = createLabel(
                "验证码", Color.BLACK, Dimens.textSizeNormal);
        codeInput = createEditText("请输入收到的验证码",
                landscape ? 0.4f : 1.0f);

        getCodeButton = createUnderlinedLink(
                "获取验证码", Dimens.linkColor, Dimens.textSizeSmall,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The number must be non-empty, exactly 11 characters and match the mobile
                        // pattern; otherwise a toast or the overseas dialog appears. With no
                        // secondary user a failure toast is shown and no countdown starts.
                        String phoneNumber = phoneInput.getText()
                                .toString();
                        if (TextUtils.isEmpty(phoneNumber)) {
                            Utils.showToastString(mContext,
                                    "请输入移动手机号码");
                        } else if (phoneNumber.length() != 11) {
                            Utils.showToastString(mContext,
                                    "手机号输入错误，请重新输入！");
                        } else if (!Utils
                                .matchesMobilePattern(phoneNumber)) {
                            // make sure number is mobile
                            showOverseasPhoneDialog();
                        } else if (LoginManager.getInstance().getSecondaryUser() == null) {
                            Utils.showToastString(mContext, "获取验证码失败");
                        } else {

                            // A new timer is bound to this link each time, started, and only then
                            // is the request sent, so a failed request can report through it.
                            countdownTimer = new CountdownTimer(
                                    mContext, getCodeButton, null);
                            countdownTimer.start();
                            sendPhoneVerifyCode(phoneNumber);
                        }
                    }
                });


        Button confirmButton = createSelectableButton("确定", true,
                landscape?0.4f:1.0f, Dimens.textSizeLarge, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same number checks as the get-code link, but an empty code is rejected
                        // before the mobile-pattern test, so a bad code toast can come before the
                        // overseas dialog.
                        String phoneCode = codeInput.getText().toString();
                        String phoneNumber = phoneInput.getText()
                                .toString();
                        if (TextUtils.isEmpty(phoneNumber)) {
                            Utils.showToastString(mContext,
                                    "请输入移动手机号码");
                        } else if (phoneNumber.length() != 11) {
                            Utils.showToastString(mContext,
                                    "手机号输入错误，请重新输入！");
                        } else if (TextUtils.isEmpty(phoneCode)) {
                            Utils.showToastString(mContext,
                                    "验证码错误，请重新输入验证码");
                        } else if (!Utils.matchesMobilePattern(phoneNumber)) {
                            // make sure number is mobile
                            showOverseasPhoneDialog();
                        } else {
                            bindPhone(phoneCode, phoneNumber);
                        }
                    }
                });

        Button cancelBindButton = createSelectableButton("暂不绑定", true,
                landscape?0.4f:1.0f, Dimens.textSizeLarge,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping the bind refreshes the start screen when there is one; without
                        // one the page goes back instead.
                        if (startView != null) {
                            startView.refresh();
                        } else {
                            goBack();
                        }
                    }
                });


        if (landscape) {
            contentLayout.addView(createLabel(
                    "为了您的账号安全,请先绑定手机号码",
                    Color.BLACK, Dimens.textSizeSmall));
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingTiny));
            // Landscape puts the label, input and carrier hint on one row. The code row ends with
            // the get-code link, and the cancel and confirm buttons sit at opposite ends of the
            // last row.
            contentLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true,
                    Dimens.spacingNormal, phoneLabel, phoneInput, carrierHintLabel));
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingSmall));
            contentLayout.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, true,
                    Dimens.spacingNormal, verifyCodeLabel, codeInput, getCodeButton));
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal));
            contentLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true,
                    0, cancelBindButton, confirmButton));
        } else {
            contentLayout.addView(createLabel(
                    "为了您的账号安全,请先绑定手机号码",
                    Color.BLACK, Dimens.textSizeNotice));
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal));
            contentLayout.addView(phoneLabel);

            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingTiny));
            contentLayout.addView(phoneInput);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingTiny));
            contentLayout.addView(carrierHintLabel);

            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal));
            contentLayout.addView(verifyCodeLabel);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingTiny));
            contentLayout.addView(codeInput);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal));
            // In portrait the get-code link is right-aligned on its own row under the code input.
            contentLayout.addView(alignViews(Dimens.Alignment.ALIGN_RIGHT, true, 0, getCodeButton));

            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal*3));

            contentLayout.addView(confirmButton);
            contentLayout.addView(createColoredBar(true, 0, Dimens.spacingNormal));
            contentLayout.addView(cancelBindButton);
        }

        return contentLayout;
    }
}
