/*
 * Shows a login form that signs in with a phone number and an SMS verification code, with links
 * back to account login, to registration and to help. The constructor runs init, which reads the
 * current charge item for a bind id, before the view content is built. Tapping the fetch link
 * checks the number, starts a CountdownTimer on that link and calls requestSmsCode. requestSmsCode
 * sends the request using the bind id, a cached client voucher, or a voucher fetched first. The
 * login button passes the number, the code and the token field to LoginManager.loginByDynamicCode.
 * On success it refreshes startView, hands the result to the callback, or goes back and dismisses
 * the parent.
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

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.Dimens.Alignment;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.sdk.util.Utils;

public class LoginSmscodeView extends BaseView {
    /**
     * Log tag for the outcome of code requests.
     */
    private static final String TAG = "LoginSmscode";

    private StartView startView;

    /**
     * Client voucher sent with code requests and reused by the login call; set only by
     * requestSmsCode, so it is null if the user logs in without first asking for a code.
     */
    private String token;

    private XmlNode account;

    /**
     * The ub value of the current charge item, read once in init; when present it takes precedence
     * over any voucher.
     */
    private String userBindId;
    /**
     * Replaced by a new timer on each valid fetch tap; sendSmsCode reports request failures to
     * whichever timer is current.
     */
    private CountdownTimer countDownTimer;

    /**
     * Kept as a field because the click handler passes this same link to the timer it creates.
     */
    private TextView fetchCodeButton;
    /**
     * Used only when startView is null.
     */
    private ResultCallback callback;

    public LoginSmscodeView(Context context, StartView view, ResultCallback callback) {
        super(context);
        this.startView = view;
        this.callback = callback;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        init();
        onOrientationChanged();
    }
    
    /**
     * Order of choice: a bind id sends with an empty token; otherwise a cached voucher sends with
     * an empty bind id; otherwise a voucher is fetched and the send happens in its success
     * callback. Example: no charge item and no cached voucher means one voucher fetch, then one
     * send.
     */
    private void requestSmsCode(String phoneNumber) {
        // Re-reads the voucher from LoginManager on every request, replacing any value this view
        // stored earlier.
        this.token = LoginManager.getClientVoucher();
        if (userBindId != null) {
            sendSmsCode(phoneNumber, "", userBindId);
        } else if (token != null) {
            sendSmsCode(phoneNumber, token, "");
        } else {
            LoginManager.getInstance().fetchClientVoucher(new ResultCallback2(){
                @Override
                public void onFailure(String msg){
                    // A failed voucher fetch only shows the message; no send happens and the
                    // timer's onError is not called.
                    Utils.showToastString(mContext, msg);
                }
                @Override
                public void onSuccess(String newToken){
                    // Stored so that the later login call sends the same voucher used for the
                    // code.
                    token = newToken;
                    sendSmsCode(phoneNumber, token, "");
                }
            });
        }
    }
    
    /**
     * From requestSmsCode, exactly one of clientToken and commonBindId is non-empty.
     */
    private void sendSmsCode(String phoneNumber, String clientToken,
            String commonBindId) {
        AccountApi.requestSmsCode(phoneNumber, clientToken, commonBindId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                Utils.log(TAG, "fetch sms code success");
            }
            
            @Override
            public void onFailure(String resultCode, String msg) {
                // Relies on the click handler having created countDownTimer before requestSmsCode;
                // the timer receives the failure code and message.
                countDownTimer.onError(resultCode, msg);
                Utils.log(TAG, "fetch sms code fail");
            }
        });
    }
    
    private LinearLayout buildFormLayout() {
        LinearLayout containerLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.spacingLarge);
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        
        TextView phoneTitleLabel = createLabel("手机号", Color.BLACK, Dimens.textSizeMedium);
        
        final EditText phoneNumberEditText = createEditText("请输入手机号码",
                landscape ? 0.5f : 1.0f, 2);
        
        TextView codeTitleLabel = createLabel("验证码", Color.BLACK, Dimens.textSizeMedium);
        
        final EditText verificationCodeEditText = createEditText("请输入验证码",
                landscape ? 0.5f : 1.0f);
        
        fetchCodeButton = createUnderlinedLink("获取验证码",
                Dimens.linkColor, Dimens.textSizeSmall, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phoneNumber = phoneNumberEditText.getText()
                                .toString();
                        // Only numbers passing matchesMobilePattern start the countdown and the
                        // request; any other number gets a toast and nothing is sent.
                        if (Utils.matchesMobilePattern(phoneNumber)) {
                            // The timer is built on the fetch link itself; the null third argument
                            // is passed through as given.
                            countDownTimer = new CountdownTimer(mContext,
                                    fetchCodeButton, null);
                            countDownTimer.start();
                            requestSmsCode(phoneNumber);
                        } else {
                            Utils.showToastString(mContext,
                                    "请输入移动手机号码");
                        }
                    }
                });
        
        TextView tvAccountLogin = createUnderlinedLink("使用和游戏账号登录", Color.GRAY, Dimens.textSizeSmall,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        goBack();
                    }
                });
        // Extra top padding separates this link from the login button above it.
        tvAccountLogin.setPadding(0, Dimens.spacingLarge + Dimens.spacingTiny, 0, 0);
        
        Button loginButton = createSelectableButton("登录", true,
                landscape ? 0.5f : 1.0f, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phoneNumber = phoneNumberEditText.getText()
                                .toString();
                        String verificationCode = verificationCodeEditText
                                .getText().toString();
                        // Login only checks that both boxes are non-empty; the phone pattern is
                        // checked only when a code is fetched.
                        if (TextUtils.isEmpty(phoneNumber)) {
                            Utils.showToastString(mContext,
                                    "请输入移动手机号码");
                        } else if (TextUtils.isEmpty(verificationCode)) {
                            Utils.showToastString(mContext,
                                    "输入框不能为空");
                        } else {
                            loginWithSmsCode(phoneNumber, verificationCode);
                        }
                    }
                });
        Button register = createStyledButton("注册", landscape ? 0.2f : 0.4f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same registration routing as in the password view: the type chooser appears only
                // with an isChinaMobileSim SIM and a saved phone number.
                if (!Utils.isChinaMobileSim(mContext)) {
                    parent.showView(new RegisterTelView(mContext, false,
                            startView));
                } else {
                    if (TextUtils.isEmpty(LoginManager.getInstance().getSavedPhoneNumber()))
                        parent.showView(new RegisterTelView(mContext, false,
                                startView));
                    else
                        parent.showView(new RegisterTypeView(mContext, startView));
                }
            }
        });
        
        TextView helpLink = createUnderlinedLink("关于我的和游戏", Color.GRAY, Dimens.textSizeSmall, new View.OnClickListener(){
            @Override
            public void onClick(View aView){
                parent.showView(new HelpView(mContext));
            }
        });
        
        // Landscape sets each label beside its box in a centred row and indents the fetch link,
        // login button and account link by spacingSmall plus two spacingLarge so they sit under
        // the boxes; rows are half the screen wide.
        if (landscape) {
            containerLayout.setGravity(Gravity.CENTER);
            containerLayout.setPadding(Dimens.spacingLarge, Dimens.spacingMedium, Dimens.spacingLarge, Dimens.spacingMedium);
            containerLayout.addView(alignViews(Alignment.ALIGN_CENTER, true,
                    Dimens.spacingXLarge, phoneTitleLabel, phoneNumberEditText));
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingSmall));
            containerLayout.addView(alignViews(Alignment.ALIGN_CENTER, true,
                    Dimens.spacingXLarge, codeTitleLabel, verificationCodeEditText));
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingXSmall));
            LinearLayout firstRightAligned = alignViews(Alignment.ALIGN_RIGHT,
                    true, 0, fetchCodeButton);
            ((LayoutParams) firstRightAligned.getLayoutParams()).width= (int) (0.5 * Dimens.screenWidth);
            ((LayoutParams) firstRightAligned.getLayoutParams()).leftMargin = Dimens.spacingSmall + 2 * Dimens.spacingLarge;
            containerLayout.addView(firstRightAligned);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingMedium));
            ((LayoutParams) loginButton.getLayoutParams()).leftMargin = Dimens.spacingSmall + 2 * Dimens.spacingLarge;
            containerLayout.addView(loginButton);
            LinearLayout secondRightAligned = alignViews(Alignment.ALIGN_RIGHT,
                    true, 0, tvAccountLogin);
            ((LayoutParams) secondRightAligned.getLayoutParams()).width= (int) (0.5 * Dimens.screenWidth);
            ((LayoutParams) secondRightAligned.getLayoutParams()).leftMargin = Dimens.spacingSmall + 2 * Dimens.spacingLarge;
            containerLayout.addView(secondRightAligned);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingMedium));
            // Weight 1.0 takes the leftover height and bottom gravity keeps register and help at
            // the foot.
            LinearLayout bottomContainer = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
            bottomContainer.setLayoutParams(new  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            register.setPadding(Dimens.spacingSmall, Dimens.spacingSmall, Dimens.spacingSmall, Dimens.spacingSmall);
            LinearLayout bottomButtonsAligned = alignViews(Alignment.ALIGN_RIGHT,
                    true, Dimens.spacingLarge, register, helpLink);
            ((LayoutParams) bottomButtonsAligned.getLayoutParams()).width= (int) (0.5 * Dimens.screenWidth);
            bottomContainer.addView(bottomButtonsAligned);
            containerLayout.addView(bottomContainer);
        } else {
            // Portrait stacks each label above its box, with spacer bars between, and right-aligns
            // the fetch and account links.
            containerLayout.addView(phoneTitleLabel);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingSmall));
            containerLayout.addView(phoneNumberEditText);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            containerLayout.addView(codeTitleLabel);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingSmall));
            containerLayout.addView(verificationCodeEditText);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            containerLayout.addView(alignViews(Alignment.ALIGN_RIGHT,
                    true, 0, fetchCodeButton));
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            containerLayout.addView(loginButton);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            containerLayout.addView(alignViews(Alignment.ALIGN_RIGHT,
                    true, 0, tvAccountLogin));
            LinearLayout bottomContainer = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
            bottomContainer.setLayoutParams(new  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            bottomContainer.addView(register);
            bottomContainer.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            bottomContainer.addView(helpLink);
            containerLayout.addView(bottomContainer);
        }
        return containerLayout;
    }
    
    /**
     * Sends the token field as last set by requestSmsCode or its voucher fetch.
     */
    private void loginWithSmsCode(String phoneNumber, String verificationCode) {
        showProgressDialog("正在为您登录...", false);
        LoginManager.getInstance().loginByDynamicCode(phoneNumber,
                verificationCode, token, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        dismissProgressDialog();

                        // startView takes priority over callback: with a startView only that view
                        // is refreshed; with a callback the view goes back before forwarding; with
                        // neither it goes back and closes the parent.
                        if (startView != null) {
                            startView.refresh();
                        } else if (callback != null) {
                            goBack();
                            callback.onSuccess(result);
                        } else {
                            goBack();
                            parent.dismiss();
                        }
                    }
                    
                    @Override
                    public void onFailure(String resultCode, String msg) {
                        dismissProgressDialog();

                        // Codes 1006 and 1000 get the wrong-code toast; the rest follow the
                        // password view's mapping, including no toast when the current charge
                        // item's login is reported expired.
                        if ("1006".equals(resultCode) || "1000".equals(resultCode)) {
                            Utils.showToastString(mContext,
                                    "验证码错误，请重新输入验证码");
                        } else if ("-2".equals(resultCode)) {
                            Utils.showToastString(mContext, msg);
                        } else if ("601210003".equals(resultCode)) {
                            Utils.showToastString(mContext, "登录失败");
                        } else if (BillingManager.getCurrentChargeItem() != null) {
                            if (!LoginManager.getInstance().isLoginExpired(
                                    BillingManager.getCurrentChargeItem())) {
                                Utils.showToastString(mContext,
                                        "登录失败");
                            }
                        } else {
                            Utils.showToastString(mContext,
                                    "登录失败");
                        }
                    }
                });
    }
    
    /**
     * Reads the current charge item once; when there is none, userBindId stays null and code
     * requests fall back to a client voucher.
     */
    private void init() {
        account = BillingManager.getCurrentChargeItem();
        if (account != null) {
            userBindId = account.get("ub");
        }
    }
    
    /**
     * Portrait content: logo bar, user title bar, a divider, then the form.
     */
    @Override
    public void onLayout() {
        addView(createLogoTitleBar());
        addView(createUserTitleBar("和游戏账号登录"));
        addView(createColoredBar(true, Dimens.dividerColor, Dimens.spacingLarge));
        addView(buildFormLayout());
    }
    
    /**
     * Landscape uses one default title bar and a thinner divider before the same form builder.
     */
    @Override
    public void onLandscapeLayout() {
        addView(createDefaultTitleBar("和游戏账号登录"));
        addView(createColoredBar(true, Dimens.dividerColor, Dimens.spacingSmall));
        addView(buildFormLayout());
    }
    
}
