/*
 * Shows an order-confirmation screen for recharging account points and runs the payment flow for
 * the chosen recharge mode. The constructor reads the order details from a Bundle and the session
 * from a user XmlNode, and picks a starting payState from whether SMS can be sent. For modeType 1
 * it also fetches a charge policy asynchronously, which sets payMethod and rebuilds the layout.
 * onLayout and onLandscapeLayout build an info panel, a verification section chosen by payMethod,
 * and a confirm button whose handler dispatches by modeType to phone-bill, recharge-card,
 * channel-card or web-page payment. Each network path shows a progress dialog and dismisses it in
 * its callback, then ends in a result dialog, an error dialog or a toast.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.ChargeRequests;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.internal.RechargeManager;
import cn.cmgame.billing.menu.SlidingMenu;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.Config;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

/**
 * State is filled once in the constructor, except payMethod and payState. These change when the
 * policy loads and when an SMS code request succeeds, and rechargeByPhone reads them on every
 * confirm click.
 */
public class RechargeOrderView extends BaseView {

    private String TAG = "RechargeOrderView";
    /**
     * Copied from the Bundle in the constructor and only read afterwards; phone is both the payer
     * number sent to every request and the account used for password login in verifyAndPay.
     */
    private String account, modeName, phone, receiverPhone, cardPassword;
    private int modeType;
    private boolean isLocal;
    private String mPropsId;
    public static final String BUNDLE_KEY_ACCOUNT = "account";
    public static final String BUNDLE_KEY_MODE_NAME = "modeName";
    public static final String BUNDLE_KEY_MODE_TYPE = "modeType";
    public static final String BUNDLE_KEY_POINT = "point";
    public static final String BUNDLE_KEY_TEL = "tel";
    public static final String BUNDLE_KEY_RECEIVER_TEL = "receivertel";
    public static final String BUNDLE_KEY_LOCAL = "isLocal";
    public static final String BUNDLE_KEY_PWD = "cardPwd";
    public static final String BUNDLE_KEY_LIMIT = "limitTime";
    public static final String BUNDLE_KEY_CODE = "code";
    /**
     * Used as the initial captchaCode and, prefixed with "@@", as the placeholder code for the
     * first compressed-deposit request in the SMS payment paths.
     */
    private static final String defaultCode = "00000000";
    /**
     * Stays "-1" until loadRechargePolicy succeeds; rechargeByPhone refuses to pay with a
     * network-error toast while it is still "-1".
     */
    private String payMethod = "-1";
    /**
     * Replaced by the text delivered with each captcha image; both verify methods require it to be
     * exactly 6 characters before paying.
     */
    private String captchaCode = defaultCode;
    private int points;
    /**
     * payState picks the phone-recharge step in rechargeByPhone: 0 runs verifyAndPay, 1 runs
     * verifyAndPaySms, 2 requests an SMS code first, and stateDone runs verifyAndPaySms.
     * rechargeLimit is only shown in the monthly-limit message of rechargeByCard.
     */
    private int payState, rechargeLimit;

    /**
     * Set by requestSmsCode on success, so the next confirm click submits the entered SMS code
     * instead of requesting another one.
     */
    private static final int stateDone = 4;

    private String userId, userSession;
    private XmlNode userInfo;
    /**
     * A new timer is created and started on each click of the SMS button, bound to that button
     * view.
     */
    private CountdownTimer smsCountdown;

    /**
     * These widgets exist only after their verification section has been built, so the verify
     * methods null-check captchaInput and passwordInput before reading them.
     */
    private EditText captchaInput, passwordInput, smsCodeInput;
    private ImageView captchaImage;
    private TextView smsButton;
    private Button confirmButton;
    private UserCenterView userCenterView;
    private BillingView billingView;
    private String channelCode;

    public RechargeOrderView(Context context, Bundle bundle,
                             XmlNode userInfo, UserCenterView centerView,
                             BillingView billingView, ResultCallback2 callback) {
        super(context);
        this.userInfo = userInfo;
        // With no user node, userId and userSession stay null and are passed that way to the card,
        // channel-card and cash recharge requests.
        if (this.userInfo != null) {
            userSession = this.userInfo.get("ub");
            userId = this.userInfo.get("uid");
        }
        this.userCenterView = centerView;
        this.billingView = billingView;

        account = bundle.getString(BUNDLE_KEY_ACCOUNT);
        modeName = bundle.getString(BUNDLE_KEY_MODE_NAME);
        points = bundle.getInt(BUNDLE_KEY_POINT);
        phone = bundle.getString(BUNDLE_KEY_TEL);
        receiverPhone = bundle.getString(BUNDLE_KEY_RECEIVER_TEL);
        modeType = bundle.getInt(BUNDLE_KEY_MODE_TYPE);
        isLocal = bundle.getBoolean(BUNDLE_KEY_LOCAL);
        cardPassword = bundle.getString(BUNDLE_KEY_PWD);
        rechargeLimit = bundle.getInt(BUNDLE_KEY_LIMIT);
        Utils.log(TAG, "mRechargeLimit:" + rechargeLimit);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(Color.WHITE);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Taken from the static field at construction time; later changes to BillingView.mPropsId
        // are not seen by this view.
        mPropsId = BillingView.mPropsId;
        // SMS payment needs both a usable SMS service and no SIM country mismatch.
        boolean isSmsPay = cn.cmgame.sdk.sms.SmsHelper.isSmsAvailable(mContext)
                && !Utils.isSimCountryMismatch(mContext);
        // When SMS is possible the state is 1 under a proxy and 0 otherwise; when it is not, state
        // 2 makes the first confirm request an SMS code.
        if (payState != 2 && isSmsPay) {
            payState = BillingManager.isProxy() ? 1 : 0;
        } else {
            payState = 2;
        }

        // The channel code is sent with the policy request and the channel-card recharge.
        channelCode = BillingManager.isGameTypeTwo() ? "2" : "6";
        // Only direct phone recharge depends on a charge policy; for the other modes payMethod
        // keeps its initial value.
        if (1 == modeType) {
            loadRechargePolicy();
        }
        // Builds the first layout from the current orientation; a successful policy load calls
        // this again to rebuild with the new payMethod.
        this.onOrientationChanged();
    }

    // 创建标题行
    private LinearLayout createTitleRow(String text) {
        // Landscape rows get a larger left padding than portrait rows; the vertical padding is the
        // same in both.
        LinearLayout linearLayout = createLabelRow(text, Dimens.labelRowColor, Dimens.TEXT_SIZE, 0);
        if (landscape) {
            linearLayout.setPadding(Dimens.PADDING_LARGE, Dimens.PADDING_SMALL, 0, Dimens.PADDING_SMALL);
        } else {
            linearLayout.setPadding(Dimens.PADDING_SMALL, Dimens.PADDING_SMALL, 0, Dimens.PADDING_SMALL);
        }
        return linearLayout;
    }

    // 创建标签
    private TextView createInfoLabel(String text) {
        TextView label = createLabel(text, Color.DKGRAY, Dimens.TEXT_SIZE);
        label.setPadding(Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL, 0, Dimens.PADDING_SMALL);
        return label;
    }

    // 加载图像验证码
    private void loadCaptcha(final ImageView pic) {
        // The request is asynchronous, so the image and captchaCode change some time after this
        // returns. A failure is ignored, which leaves the previous image and captchaCode in place.
        ChargeRequests.getPicVerifyCode(mPropsId, null, new ChargeRequests.PicVerifyCallback() {
            @Override
            public void onPicture(Bitmap bm, String text) {
                // The image is set only when both the bitmap and the view exist, but captchaCode
                // is replaced in every case, even when no bitmap arrived.
                if (bm != null && pic != null) {
                    pic.setImageBitmap(bm);
                }
                captchaCode = text;
            }

            @Override
            public void onFailure(String reason) {
            }
        });
    }

    /**
     * isSuccess chooses between the two dialogs. On success, showResult true or modeType 2 gives
     * the "submitted, check later" text; otherwise it says the recharge succeeded.
     */
    private void showResult(boolean isSuccess, boolean showResult) {
        LinearLayout dialogBody = createLinearContainer(true, false, Gravity.CENTER, Dimens.PADDING_MEDIUM * 2);
        if (isSuccess) {
            if (2 == modeType || showResult) {
                dialogBody.addView(createLabel("您的充值已提交，请稍候查询！", Color.BLACK, Dimens.TEXT_SIZE));
            } else {
                dialogBody.addView(createLabel("您已充值成功！", Color.BLACK, Dimens.TEXT_SIZE));
            }
            createOneButtonDialog("", "确认", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.log(TAG, "mIsLocal:" + isLocal + ";mModeType:" + modeType);
                    // The balance is refreshed only for local accounts and never for recharge
                    // cards, whose result is not immediate.
                    if (isLocal && (2 != modeType)) {
                        refreshPoints();
                    }
                    closeRechargeView();
                }
            }, dialogBody).show();
        } else {
            dialogBody.addView(createLabel("充值失败！", Color.BLACK, Dimens.TEXT_SIZE));
            // On failure, the first button closes the view like the success dialog does, while the
            // second dismisses the dialog and goes back so the user can try again.
            createTwoButtonDialog("", "确认", "重试", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLocal && 2 != modeType) {
                        refreshPoints();
                    }
                    closeRechargeView();
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    goBack();
                }
            }, dialogBody).show();
        }
    }

    /**
     * Opens the payment page in a full-screen dialog holding a WebView with JavaScript and image
     * loading on.
     */
    private void showPaymentWebPage(String url) {
        WebView webView = new WebView(mContext);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView and reported as handled, so navigation
                // never leaves the dialog.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // A form resubmission is always resent without asking the user.
                resend.sendToTarget();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

        });
        WebChromeClient mWebchromeclient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        };
        webView.setWebChromeClient(mWebchromeclient);
        webView.requestFocus();
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }

    private void showErrorMessage(String info) {
        showMessageDialog("", info);
    }

    private void sendSmsPay(String msg) {
        // The destination number comes from the game info key "usr-buy-smscode", and the body is
        // the string built by the caller.
        final String T = BillingManager.getInstance().getGameInfo().get("usr-buy-smscode");
        final String S = msg;
        Utils.log(TAG, "S=" + S + ",T=" + T);
        SmsCallback smsCallback = new SmsCallback() {
            @Override
            public void onTimeout() {
                // A send timeout is treated the same as a successful send, so the user still sees
                // the "submitted" result.
                onSendSuccess(T, S);
            }

            @Override
            public void onSendSuccess(String tel, String sms) {
                Utils.log(TAG, "onSendSuccess():S=" + sms + ",T=" + tel);
                dismissProgressDialog();
                // showResult with true as its second argument always shows the "submitted, check
                // later" text, because the SMS only starts the charge.
                showResult(true, true);
            }

            @Override
            public void onSendFailure(String tel, String sms) {
                dismissProgressDialog();
                showRechargeResult(false);
            }
        };
        try {
            // The timeout is 20000 ms. If send throws, only the progress dialog is dismissed and
            // no result dialog appears.
            SmsSender.send(mContext, T, S, smsCallback, 20000);
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
        }
    }

    // 创建图形验证码区域
    private LinearLayout createImageCodeRow() {
        // Builds the image-captcha title and input row, and requests a fresh captcha each time the
        // row is built.
        LinearLayout parentLayout = createLinearContainer(true, true, Gravity.CENTER_VERTICAL, 0);
        LinearLayout childLayout = createLinearContainer(true, true, Gravity.CENTER_VERTICAL, Dimens.PADDING_LARGE);
        childLayout.setPadding(Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL, Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL);
        captchaInput = createEditText("", 0.5f);
        captchaImage = new ImageView(mContext);
        // 如果验证码不清晰，刷新验证码
        TextView refreshCaptcha = createUnderlinedLink(
                "看不清？换一张", Dimens.LINK_COLOR, Dimens.TEXT_SIZE_SMALL, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadCaptcha(captchaImage);
                    }
                });
        // Requests the first captcha as soon as the row exists; the link above requests a new one
        // on demand.
        loadCaptcha(captchaImage);
        // In landscape the input and the captcha-plus-link group share one row at weight 0.5 each;
        // in portrait the link sits beside the image inside createPicCodeRow.
        if (landscape) {
            LinearLayout captchaLayout = createPicCodeRow(captchaImage, null);
            LinearLayout linearLayout = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, false,
                    Dimens.PADDING_LARGE, captchaLayout, refreshCaptcha);
            (((LinearLayout.LayoutParams) linearLayout.getLayoutParams())).weight = 0.5f;
            childLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true,
                    Dimens.PADDING_LARGE, captchaInput, linearLayout));
        } else {
            LinearLayout captchaLayout = createPicCodeRow(captchaImage, refreshCaptcha);
            childLayout.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, false,
                    Dimens.PADDING_LARGE, captchaInput, captchaLayout));
        }
        parentLayout.addView(createTitleRow("请输入图形验证码"));
        parentLayout.addView(childLayout);
        return parentLayout;
    }

    // 创建密码区域
    private LinearLayout createPasswordSection() {
        LinearLayout parentLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        // When the account has no password, only a notice is shown and passwordInput is not
        // created here. The confirm button then opens password setup instead of paying.
        if (isPasswordMissing()) {
            parentLayout.setPadding(Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL, Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL);
            parentLayout.addView(createLabel("您的和游戏账号未设置密码，无法使用话费充值，是否进行密码充值？", Color.GRAY, Dimens.TEXT_SIZE));
        } else {
            LinearLayout childLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.PADDING_LARGE);
            childLayout.setPadding(Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL, 0, Dimens.PADDING_SMALL);
            passwordInput = createEditText("", 0.5f, InputType.TYPE_CLASS_TEXT);
            TextView forgetPassword = createUnderlinedLink("忘记密码", Dimens.LINK_COLOR, Dimens.TEXT_SIZE_SMALL, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 进入密码找回
                    if (userInfo != null) {
                        parent.showView(new ResetPwd4BillingView(mContext, userInfo));
                    } else {
                        Utils.showToastString(mContext, "找回密码失败，您可稍后重新尝试！");
                    }
                }
            });
            // The password field and the recovery link sit on one weighted row with MARGIN_SMALL
            // between them.
            childLayout.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.MARGIN_SMALL, passwordInput, forgetPassword));
            parentLayout.addView(createTitleRow("请输入和游戏账号的密码"));
            parentLayout.addView(childLayout);
        }
        return parentLayout;
    }

    // 创建密码区域(横屏)
    private LinearLayout createPasswordSectionWide() {
        LinearLayout parentLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        // Same content as createPasswordSection; the only differences are that the inner row has
        // no extra padding and the spacing is MARGIN_MEDIUM.
        if (isPasswordMissing()) {
            parentLayout.setPadding(Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL, Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL);
            parentLayout.addView(createLabel("您的和游戏账号未设置密码，无法使用话费充值，是否进行密码充值？", Color.GRAY, Dimens.TEXT_SIZE));
        } else {
            LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, Dimens.PADDING_LARGE);
            passwordInput = createEditText("", 0.5f, InputType.TYPE_CLASS_TEXT);
            TextView forgetPassword = createUnderlinedLink("忘记密码", Dimens.LINK_COLOR, Dimens.TEXT_SIZE_SMALL, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 进入密码找回
                    if (userInfo != null) {
                        parent.showView(new ResetPwd4BillingView(mContext, userInfo));
                    } else {
                        Utils.showToastString(mContext, "找回密码失败，您可稍后重新尝试！");
                    }
                }
            });
            // Password field and recovery link share one weighted row with MARGIN_MEDIUM between
            // them.
            layout.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.MARGIN_MEDIUM, passwordInput, forgetPassword));
            parentLayout.addView(createTitleRow("请输入和游戏账号的密码"));
            parentLayout.addView(layout);
        }
        return parentLayout;
    }

    // 创建短信验证码区域
    private LinearLayout createSmsCodeRow() {
        LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, 0);
        LinearLayout row = createLinearContainer(true, true, Gravity.LEFT, Dimens.PADDING_LARGE);
        row.setPadding(Dimens.PADDING_MEDIUM, Dimens.PADDING_SMALL, 0, Dimens.PADDING_SMALL);
        // The code field uses a phone keypad; verifyAndPaySms accepts at most 6 characters from
        // it.
        smsCodeInput = createEditText("", 0.5f);
        smsCodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
        smsButton = createUnderlinedLink("获取验证码", Dimens.LINK_COLOR, Dimens.TEXT_SIZE_SMALL, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The countdown starts before requestSmsCode checks the network, so the button
                // still counts down when that check fails.
                if (Utils.matchesMobilePattern(phone)) {
                    smsCountdown = new CountdownTimer(mContext, smsButton, null);
                    smsCountdown.start();
                    requestSmsCode();
                } else {
                    Utils.showToastString(mContext, "请输入移动手机号码");
                }
            }
        });
        row.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.PADDING_LARGE, smsCodeInput, smsButton));
        layout.addView(createTitleRow("请输入验证码"));
        layout.addView(row);
        return layout;
    }

    // 检查已登录账号的手机号是否一致
    private boolean hasSameTelAccount() {
        // Checks the logged-in users, whose order and meaning come from LoginManager. With no
        // BillingManager instance or no users the result is false, and a lone primary user gives
        // true.
        boolean result = false;
        if (BillingManager.getInstance() != null) {
            XmlNode primaryUser = LoginManager.getInstance().getPrimaryUser();
            XmlNode secondaryUser = LoginManager.getInstance().getSecondaryUser();
            if (primaryUser != null || secondaryUser != null) {
                if (primaryUser != null && secondaryUser == null) {
                    result = true;
                } else {
                    // With both users present their "tel" values must match. With only a secondary
                    // user, its "tel" must equal a non-empty best telephone.
                    String bestTel = LoginManager.getInstance().getBestTel();
                    if (primaryUser != null) {
                        String tel1 = primaryUser.get("tel");
                        String tel2 = secondaryUser.get("tel");
                        result = tel1.equals(tel2);
                    } else if (!TextUtils.isEmpty(bestTel) && bestTel.equals(secondaryUser.get("tel"))) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private void refreshPoints() {
        // Reads the session from userInfo, so this must only run when userInfo is non-null.
        final String uid = userInfo.get("uid");
        final String ub = userInfo.get("ub");
        AccountApi.queryBalance(uid, ub, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof XmlNode) {
                    XmlNode userInfo = (XmlNode) result;
                    // The returned "total" is written as "point" on the secondary user when one
                    // exists, otherwise on the primary user, and then pushed to both views if they
                    // are set. A failure leaves every shown balance unchanged.
                    String value = userInfo.get("total");
                    XmlNode primaryUser = LoginManager.getInstance().getPrimaryUser();
                    if (LoginManager.getInstance().getSecondaryUser() != null) {
                        LoginManager.getInstance().getSecondaryUser().set("point", value);
                    } else if (primaryUser != null) {
                        LoginManager.getInstance().getPrimaryUser().set("point", value);
                    }
                    if (billingView != null) {
                        billingView.updateBalance(value);
                    }
                    if (userCenterView != null) {
                        userCenterView.updatePoint(value);
                    }
                }
            }

            @Override
            public void onFailure(String status, String message) {
            }
        });
    }

    // 请求短信验证码
    private void requestSmsCode() {
        // Without a network only a toast is shown, and payState keeps its value.
        if (!Utils.isNetworkConnected(mContext)) {
            Utils.showToastString(mContext, "网络连接失败，请设置网络后重试！");
            return;
        }
        showProgressDialog("正在处理...", false);
        ChargeRequests.getVerifyCode(phone, mPropsId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                dismissProgressDialog();
                // Moving to stateDone makes the next confirm click submit the code through
                // verifyAndPaySms.
                payState = stateDone;
            }

            @Override
            public void onFailure(String status, String message) {
                dismissProgressDialog();
                Utils.showToastString(mContext, "短信验证码获取失败");
            }
        });
    }

    // 话费充值
    private void payByPhoneBill() {
        // Runs after a password login in verifyAndPay and follows the same SMS steps as that
        // method's SMS branch. The progress dialog opened by the caller stays up until sendSmsPay
        // or a failure dismisses it.
        String rawRPV = ChargeRequests.buildCompressedDeposit(mContext, payMethod, String.valueOf(points),
                mPropsId, "@@" + defaultCode);
        String passwordSession = ChargeRequests.callSoIRD(mContext, rawRPV, "0");
        ChargeRequests.getThirdPartySession(passwordSession, mPropsId, null, new ChargeRequests.SessionCallback() {
            @Override
            public void onSuccess(String token) {
                // An empty token ends the flow as a failed recharge.
                if (TextUtils.isEmpty(token)) {
                    dismissProgressDialog();
                    showRechargeResult(false);
                    return;
                }
                String sms;
                // An 8-character token is passed with the raw request to callSoIRE. Any other
                // length rebuilds the deposit with the token and passes it to callSoIRC; both give
                // the SMS body.
                if (token.length() != 8) {
                    String rpv = ChargeRequests.buildCompressedDeposit(mContext,
                            payMethod, String.valueOf(points), mPropsId, token);
                    sms = ChargeRequests.callSoIRC(mContext, rpv, "0");
                } else {
                    sms = ChargeRequests.callSoIRE(mContext, rawRPV, token);
                }
                sendSmsPay(sms);
            }

            @Override
            public void onFailure(String reason) {
                dismissProgressDialog();
                showRechargeResult(false);
            }
        });
    }

    // 运营商付费
    private void payViaOperator() {
        // Runs after a password login in verifyAndPaySms. It builds a plain request with the "1"
        // flag and ZERO_PADDINGS[7], and the URL it produces is sent by submitRecharge rather than
        // by SMS.
        String rawRPV = ChargeRequests.buildPlainUrl(mContext, payMethod,
                String.valueOf(points), null, mPropsId, phone, ChargeRequests.ZERO_PADDINGS[7]);
        String passwordSession = ChargeRequests.callSoIRD(mContext, rawRPV, "1");
        ChargeRequests.getThirdPartySession(passwordSession, mPropsId, null, new ChargeRequests.SessionCallback() {

            @Override
            public void onSuccess(String verification) {
                if (TextUtils.isEmpty(verification)) {
                    dismissProgressDialog();
                    showRechargeResult(false);
                    return;
                }
                String url;
                // Same token rule as the SMS flow: 8 characters go to callSoIRE with the raw
                // request, and other lengths rebuild the request with the token and go to
                // callSoIRC.
                if (verification.length() != 8) {
                    String rpv = ChargeRequests.buildPlainUrl(mContext, payMethod,
                            String.valueOf(points), null, mPropsId, phone, verification);
                    url = ChargeRequests.callSoIRC(mContext, rpv, "1");
                } else {
                    url = ChargeRequests.callSoIRE(mContext, rawRPV, verification);
                }
                submitRecharge(mPropsId, url);
            }

            @Override
            public void onFailure(String reason) {
                dismissProgressDialog();
                showRechargeResult(false);
            }
        });
    }

    // 通过通道卡充值
    private void payWithChannelCard() {
        // Records the recharge event with type "3" before the request is made.
        RechargeManager.logRechargeEvent(mContext, "E0011_3", "3",
                null, phone, null);
        showProgressDialog("正在处理...", false);
        // Recharges with the card secret from the Bundle under the channel code chosen in the
        // constructor.
        RechargeManager.pointRecharge(userId, userSession, isLocal, phone, "3", channelCode, cardPassword, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                dismissProgressDialog();
                showRechargeResult(true);
            }

            @Override
            public void onFailure(String code, String message) {
                dismissProgressDialog();
                // These four failure codes also send the user back one screen; the error from
                // showRechargeError is shown for every failure code.
                if (!TextUtils.isEmpty(code) && "201225".equals(code) || "200091".equals(code)
                        || "200108".equals(code) || "201228".equals(code)) {
                    goBack();
                }
                RechargeManager.showRechargeError(mContext, code, message);
            }
        });
    }

    // 用支付宝充值
    private void payWithWebPage() {
        // Records the event with type "4" and the amount before asking for a payment URL.
        RechargeManager.logRechargeEvent(mContext, "E0011_3",
                "4", null, phone, String.valueOf(points));
        showProgressDialog("正在处理...", false);
        RechargeManager.cashRecharge(userId, userSession, isLocal, phone, "3",
                String.valueOf(points), new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        dismissProgressDialog();
                        // A result that is not an XmlNode, or has no "rechargeurl", only dismisses
                        // the progress dialog and shows nothing else.
                        if (result instanceof XmlNode) {
                            XmlNode node = (XmlNode) result;
                            String url = node.get("rechargeurl");
                            if (!TextUtils.isEmpty(url)) {
                                // The URL arrives XML-escaped. For example, "a=1&amp;b=2" becomes
                                // "a=1&b=2" before loading.
                                url = url.replace("&amp;", "&");
                                // The question dialog is shown first and the full-screen page
                                // opens over it, so the user answers it after leaving the page.
                                showWebPayResultDialog();
                                showPaymentWebPage(url);
                            }
                        }

                    }

                    @Override
                    public void onFailure(String code, String message) {
                        dismissProgressDialog();
                        // These codes go back one screen before the error is shown.
                        if ("201004".equals(code) || "1010".equals(code)
                                || "1011".equals(code)) {
                            goBack();
                        }
                        RechargeManager.showRechargeError(mContext, code, message);
                    }
                });
    }

    /**
     * The user reports the outcome of the web payment, because this view receives no result from
     * the page itself.
     */
    private void showWebPayResultDialog() {
        LinearLayout dialogBody = createLinearContainer(true, false, Gravity.CENTER, Dimens.PADDING_MEDIUM * 2);
        dialogBody.addView(createLabel("是否支付宝充值成功？", Color.BLACK, Dimens.TEXT_SIZE));
        createTwoButtonDialog("", "已成功充值", "未成功充值", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                // After a reported success, local accounts refresh their balance and the
                // user-center menu is shown.
                if (isLocal) {
                    refreshPoints();
                }
                parent.showMenuByClass(SlidingMenu.class.getName(), UserCenterView.class.getName());
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                goBack();
            }
        }, dialogBody).show();
    }

    private void closeRechargeView() {
        dismissDialog();
        Utils.log(TAG, "mCenterView:" + userCenterView + ";mParent:" + parent);
        // With a user-center view and a parent, the whole parent is dismissed. Otherwise the
        // parent switches to the user-center menu, which needs parent to be non-null.
        if (userCenterView != null && parent != null) {
            parent.dismiss();
        } else {
            parent.showMenuByClass(SlidingMenu.class.getName(), UserCenterView.class.getName());
        }

    }

    // 创建验证区域
    private LinearLayout createVerificationSection() {
        // Policies 3, 4 and 5 choose image captcha, password or SMS code. Any other payMethod,
        // including the unloaded "-1", gives an empty layout.
        LinearLayout layout = createLinearContainer(true, true, Gravity.NO_GRAVITY, 0);
        if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payMethod)) { // 用图像验证码校验
            layout.addView(createImageCodeRow());
        } else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payMethod)) {
            if (landscape) {
                layout.addView(createPasswordSectionWide());
            } else {
                layout.addView(createPasswordSection());
            }
        } else if (ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payMethod)) { // 用短信验证码校验
            layout.addView(createSmsCodeRow());
        } else {
            layout = new LinearLayout(mContext);
        }
        return layout;
    }

    // 按充值策略校验并支付
    private void verifyAndPay() {
        // The SMS branch runs the same session-token steps as payByPhoneBill, with flag "0" and
        // the "@@" placeholder code, and ends in sendSmsPay.
        if (ChargeRequests.SUBSCRIBE_POLICIES[2].equals(payMethod)) { // 短信支付
            String rawRPV = ChargeRequests.buildCompressedDeposit(mContext, payMethod,
                    String.valueOf(points), mPropsId, "@@" + defaultCode);
            String passwordSession = ChargeRequests.callSoIRD(mContext, rawRPV, "0");
            showProgressDialog("正在处理...", false);
            ChargeRequests.getThirdPartySession(passwordSession, mPropsId, null, new ChargeRequests.SessionCallback() {
                @Override
                public void onSuccess(String token) {
                    if (TextUtils.isEmpty(token)) {
                        dismissProgressDialog();
                        showRechargeResult(false);
                        return;
                    }
                    String sms;
                    if (token.length() != 8) {
                        String rpv = ChargeRequests.buildCompressedDeposit(mContext,
                                payMethod, String.valueOf(points), mPropsId, token);
                        sms = ChargeRequests.callSoIRC(mContext, rpv, "0");
                    } else {
                        sms = ChargeRequests.callSoIRE(mContext, rawRPV, token);
                    }
                    sendSmsPay(sms);
                }

                @Override
                public void onFailure(String reason) {
                    dismissProgressDialog();
                    showRechargeResult(false);
                }
            });
        } else if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payMethod)) { // 用图像验证码校验
            if (captchaInput == null) {
                Utils.showToastString(mContext, "图形验证码验证失败");
            } else {
                final String pv = captchaInput.getText().toString();
                // The typed captcha must be exactly 4 characters; otherwise the field is cleared,
                // a new image is requested and an error is shown.
                if (TextUtils.isEmpty(pv) || pv.length() != 4) {
                    captchaInput.setText("");
                    loadCaptcha(captchaImage);
                    showErrorMessage("验证码有误，请重新输入");
                    return;
                }
                // The captcha text from the server must be exactly 6 characters. When no valid
                // captcha has arrived yet, this check stops the payment.
                if (TextUtils.isEmpty(captchaCode) || captchaCode.length() != 6) {
                    captchaInput.setText("");
                    loadCaptcha(captchaImage);
                    showErrorMessage("验证码有误，请重新输入");
                    return;
                }
                showProgressDialog("正在处理...", false);
                // The server checks the typed code first. On success the typed 4 characters and
                // the 6-character captcha text are joined into one 10-character code for the
                // deposit request.
                ChargeRequests.checkPicVerifyCode(mPropsId, pv, captchaCode, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The progress dialog is not dismissed here; sendSmsPay's callbacks or its
                        // exception handler dismiss it.
                        String rpv = ChargeRequests.buildCompressedDeposit(mContext, payMethod,
                                String.valueOf(points), mPropsId, pv + captchaCode);
                        String sms = ChargeRequests.callSoIRC(mContext, rpv, "0");
                        sendSmsPay(sms);
                    }

                    @Override
                    public void onFailure(String status, String message) {
                        Utils.log(TAG, "status:" + status + ";exception:" + message);
                        dismissProgressDialog();
                        // On a failed check the field is cleared and a fresh captcha is requested,
                        // so the old pair cannot be reused.
                        captchaInput.setText("");
                        loadCaptcha(captchaImage);
                        showErrorMessage("验证码有误，请重新输入");
                    }
                });
            }
        } else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payMethod)) { // 密码异步校验
            if (passwordInput == null) {
                Utils.showToastString(mContext, "支付密码获取失败");
                return;
            }
            String password = passwordInput.getText().toString();
            // Passwords must be 6 to 20 characters long; shorter, longer or empty input clears the
            // field without a network call.
            if (TextUtils.isEmpty(password) || password.length() > 20 || password.length() < 6) {
                passwordInput.setText("");
                showErrorMessage("密码有误，请重新输入");
                return;
            }
            showProgressDialog("正在处理...", false);
            // Logs in with the payer phone and the typed password. The following userTransLogin
            // continues to payByPhoneBill on success and on failure alike.
            LoginManager.getInstance().loginByAccount(phone, password, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    LoginManager.getInstance().userTransLogin((XmlNode) result, new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            payByPhoneBill();
                        }

                        @Override
                        public void onFailure(String status, String message) {
                            payByPhoneBill();
                        }
                    });
                }

                @Override
                public void onFailure(String status, String message) {
                    dismissProgressDialog();
                    // Status "601000103" is treated as a wrong password; every other login failure
                    // gives a generic toast.
                    if ("601000103".equals(status)) {
                        passwordInput.setText("");
                        showErrorMessage("密码有误，请重新输入");
                    } else {
                        Utils.showToastString(mContext, "登录失败");
                    }
                }
            });
        } else { // 用短信验证码校验
            // Any other payMethod, including policy 5, is handled by the network-based variant.
            verifyAndPaySms();
        }
    }

    // 短信验证码校验
    private void verifyAndPaySms() {
        // On Wi-Fi, every policy except SMS-code goes back to verifyAndPay, so payment runs
        // through the SMS-sending paths there. This method is reached from verifyAndPay's else
        // branch only for payMethods that verifyAndPay does not handle.
        if (Config.NetworkType.WIFI.equals(BillingManager.getNetworkType())
                && !ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payMethod)) {
            verifyAndPay();
        } else if (ChargeRequests.SUBSCRIBE_POLICIES[2].equals(payMethod)) {
            // Same token rule as payViaOperator, but started directly: plain request, flag "1",
            // and the result URL is sent through submitRecharge.
            String rawRPV = ChargeRequests.buildPlainUrl(mContext, payMethod,
                    String.valueOf(points), null, mPropsId, phone, ChargeRequests.ZERO_PADDINGS[7]);
            String passwordSession = ChargeRequests.callSoIRD(mContext, rawRPV, "1");
            showProgressDialog("正在处理...", false);
            ChargeRequests.getThirdPartySession(passwordSession, mPropsId, null, new ChargeRequests.SessionCallback() {
                @Override
                public void onSuccess(String token) {
                    if (TextUtils.isEmpty(token)) {
                        dismissProgressDialog();
                        showRechargeResult(false);
                        return;
                    }
                    String url;
                    if (token.length() != 8) {
                        String rpv = ChargeRequests.buildPlainUrl(mContext, payMethod,
                                String.valueOf(points), null, mPropsId, phone, token);
                        url = ChargeRequests.callSoIRC(mContext, rpv, "1");
                    } else {
                        url = ChargeRequests.callSoIRE(mContext, rawRPV, token);
                    }
                    submitRecharge(mPropsId, url);
                }

                @Override
                public void onFailure(String reason) {
                    dismissProgressDialog();
                    showRechargeResult(false);
                }
            });
        } else if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payMethod)) { // 用图像验证码
            if (captchaInput == null) {
                Utils.showToastString(mContext, "图形验证码验证失败");
                return;
            }
            // Unlike verifyAndPay, this branch does not ask the server to check the captcha; the
            // typed 4 characters and the captcha text go straight into the request.
            String pv = captchaInput.getText().toString();
            if (TextUtils.isEmpty(pv) || pv.length() != 4) {
                Utils.showToastString(mContext, "图形验证码验证失败");
                return;
            }
            if (TextUtils.isEmpty(captchaCode) || captchaCode.length() != 6) {
                captchaInput.setText("");
                loadCaptcha(captchaImage);
                showErrorMessage("验证码有误，请重新输入");
                return;
            }
            showProgressDialog("正在处理...", false);
            String rawRPV = ChargeRequests.buildPlainUrl(mContext, payMethod,
                    String.valueOf(points), pv, mPropsId, phone, captchaCode);
            String url = ChargeRequests.callSoIRC(mContext, rawRPV, "1");
            submitRecharge(mPropsId, url);
        } else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payMethod)) { // 用密码验证
            if (passwordInput == null) {
                Utils.showToastString(mContext, "支付密码获取失败");
                return;
            }
            String password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(password) || password.length() > 20 || password.length() < 6) {
                passwordInput.setText("");
                showErrorMessage("密码有误，请重新输入");
                return;
            }
            // Logs in with the best known telephone rather than the payer phone; the
            // userTransLogin that follows continues to payViaOperator on success and on failure
            // alike.
            String account = LoginManager.getInstance().getBestTel();
            showProgressDialog("正在处理...", false);
            LoginManager.getInstance().loginByAccount(account, password,
                    new ResultCallback() {

                        @Override
                        public void onSuccess(Object result) {
                            LoginManager.getInstance().userTransLogin((XmlNode) result, new ResultCallback() {

                                @Override
                                public void onSuccess(Object result) {
                                    payViaOperator();
                                }

                                @Override
                                public void onFailure(String status, String message) {
                                    payViaOperator();
                                }
                            });
                        }

                        @Override
                        public void onFailure(String status, String message) {
                            dismissProgressDialog();
                            if ("601000103".equals(status)) {
                                passwordInput.setText("");
                                showErrorMessage("密码有误，请重新输入");
                            } else {
                                Utils.showToastString(mContext, "登录失败");
                            }
                        }
                    });
        } else { // 用短信验证码
            // This branch needs smsCodeInput, which exists only when the SMS-code section was
            // built for policy 5.
            if (!Utils.isNetworkConnected(mContext)) {
                Utils.showToastString(mContext, "网络不可用，开启网络才能享受和游戏的会员权益");
                return;
            }
            String smsCode = smsCodeInput.getText().toString();
            if (TextUtils.isEmpty(smsCode)) {
                Utils.showToastString(mContext, "请输入您收到的短信验证码！");
                return;
            } else if (smsCode.length() > 6) {
                smsCodeInput.setText("");
                showErrorMessage("短信验证码有误，请重新输入");
                return;
            }
            // The SMS code goes in as the verification argument with no trailing code, and the URL
            // is submitted directly.
            String rawRPV = ChargeRequests.buildPlainUrl(mContext, payMethod,
                    String.valueOf(points), smsCode, mPropsId, phone, null);
            String url = ChargeRequests.callSoIRC(mContext, rawRPV, "1");
            showProgressDialog("正在处理...", false);
            submitRecharge(mPropsId, url);
        }
    }

    // 账号手机号不一致时改用短信验证码校验
    private void updatePayMethod() {
        // Runs after a policy loads. When a user is present but the account telephones differ, it
        // forces the SMS-code policy and payState 2, so the first confirm requests a code.
        if (userInfo != null) {
            if (!hasSameTelAccount()) {
                payMethod = ChargeRequests.SUBSCRIBE_POLICIES[5];
                payState = 2;
            }
        }
    }

    /**
     * The policy answer sets payMethod from its "result" value, is corrected by updatePayMethod,
     * and then rebuilds the layout. On failure payMethod stays "-1", so confirming only shows the
     * network toast.
     */
    private void loadRechargePolicy() {
        Utils.log(TAG, "getRechargePolicy()");
        // channelCode: "2" when isGameTypeTwo, otherwise "6".
        RechargeManager.getChargePolicy(phone, String.valueOf(points), channelCode, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    XmlNode info = (XmlNode) result;
                    payMethod = info.get("result");
                    updatePayMethod();
                    onOrientationChanged();
                }
            }

            @Override
            public void onFailure(String status, String message) {
                Utils.log(TAG, "onFailure()status:" + status);
            }

        });
    }

    /**
     * Dereferences userInfo, so a null user node makes this throw. It is true only for the
     * password policy on accounts whose registermode is not "0".
     */
    private boolean isPasswordMissing() {
        // "0" 表示有密码
        return !"0".equals(userInfo.get("registermode")) && ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payMethod);
    }

    // 创建充值信息并添加到界面
    private LinearLayout createRechargeInfoPanel() {
        // Every mode except direct phone recharge starts with the account row and a divider.
        LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, 0);
        if (modeType != 1) {
            layout.addView(createInfoLabel(Utils.formatPlaceholders("充值账号：{0}", new String[]{account})));
            layout.addView(createDivider());
        }
        switch (modeType) {
            // 手机直充
            case 1:
                TextView tvAccount = createInfoLabel(Utils.formatPlaceholders("充值账号：{0}", new String[]{account}));
                // The amount shows points as given and in yuan via Utils.fenToYuan, so points is
                // read as an amount in fen.
                TextView tvPoint = createInfoLabel(Utils.formatPlaceholders("充值点数：{0}点({1}元)",
                        new String[]{String.valueOf(points), Utils.fenToYuan(points)}));
                TextView tvMode = createInfoLabel(Utils.formatPlaceholders("充值方式：使用{0}", new String[]{modeName}));
                TextView tvPhone = createInfoLabel(Utils.formatPlaceholders("支付手机号：{0}", new String[]{phone}));
                // In landscape, account and amount share one row and mode and phone share another,
                // each half at weight 1; the account is kept to one line of at most 12 ems.
                if (landscape) {
                    LinearLayout subLayout1 = createLinearContainer(true, true, Gravity.LEFT, Dimens.MARGIN_SMALL);
                    LinearLayout accountLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
                    (((LinearLayout.LayoutParams) accountLayout.getLayoutParams())).weight = 1.0f;
                    tvAccount.setSingleLine();
                    tvAccount.setMaxEms(12);
                    accountLayout.addView(tvAccount);

                    LinearLayout pointLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
                    (((LinearLayout.LayoutParams) pointLayout.getLayoutParams())).weight = 1.0f;
                    pointLayout.addView(tvPoint);
                    subLayout1.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, true,
                            Dimens.MARGIN_MEDIUM * 2, accountLayout, pointLayout));

                    LinearLayout modeLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
                    (((LinearLayout.LayoutParams) modeLayout.getLayoutParams())).weight = 1.0f;
                    modeLayout.addView(tvMode);

                    LinearLayout phoneLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
                    (((LinearLayout.LayoutParams) phoneLayout.getLayoutParams())).weight = 1.0f;
                    phoneLayout.addView(tvPhone);
                    subLayout1.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, true,
                            Dimens.MARGIN_MEDIUM * 2, modeLayout, phoneLayout));

                    layout.addView(subLayout1);
                } else {
                    layout.addView(createInfoLabel(Utils.formatPlaceholders("充值账号：{0}", new String[]{account})));
                    layout.addView(createDivider());
                    layout.addView(tvPoint);
                    layout.addView(createDivider());
                    layout.addView(tvMode);
                    layout.addView(createDivider());
                    layout.addView(tvPhone);
                }
                // Only direct phone recharge has a verification section; the other modes take no
                // input on this screen.
                layout.addView(createVerificationSection());
                break;
            // 充值卡
            case 2:
                layout.addView(createInfoLabel(Utils.formatPlaceholders("手机号码：{0}", new String[]{phone})));
                layout.addView(createDivider());
                layout.addView(createInfoLabel(Utils.formatPlaceholders("充值方式：使用{0}", new String[]{modeName})));
                break;
            // 通道卡
            case 3:
                layout.addView(createInfoLabel(Utils.formatPlaceholders("充值方式：使用{0}", new String[]{modeName})));
                layout.addView(createDivider());
                // Channel-card mode shows the card secret from the Bundle on screen.
                layout.addView(createInfoLabel(Utils.formatPlaceholders("赠送点数卡：{0}", new String[]{cardPassword})));
                break;
            // 支付宝直连
            case 4:
                TextView orderPoint = createInfoLabel(Utils.formatPlaceholders("充值点数：{0}点({1}元)",
                        new String[]{String.valueOf(points), Utils.fenToYuan(points)}));
                layout.addView(orderPoint);
                layout.addView(createDivider());
                layout.addView(createInfoLabel("充值方式：支付宝"));
                break;
            default:
                break;
        }
        return layout;
    }

    // 创建确定支付按钮
    private LinearLayout createConfirmButtonRow() {
        // Weight 1 lets this row take the remaining height, and bottom gravity keeps the button at
        // the bottom edge.
        LinearLayout buttonLayout = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
        (((LinearLayout.LayoutParams) buttonLayout.getLayoutParams())).weight = 1;
        if (landscape) {
            (((LinearLayout.LayoutParams) buttonLayout.getLayoutParams())).bottomMargin = Dimens.PADDING_SMALL;
        }
        confirmButton = createSelectableButton("确认支付", false, landscape ? 0.5f : 1.0f, new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (modeType) {
                    // 手机直充
                    case 1:
                        // When the account has no password, the button opens security setup
                        // instead of paying; the label is changed to match below.
                        if (isPasswordMissing()) {
                            parent.showView(new SecuritySetView(mContext, userInfo, billingView));
                        } else {
                            rechargeByPhone();
                        }
                        break;
                    // 充值卡
                    case 2:
                        rechargeByCard();
                        break;
                    // 通道卡
                    case 3:
                        // Shows the float ball before the channel-card request is sent.
                        RechargeManager.showFloatBall(mContext);
                        payWithChannelCard();
                        break;
                    // 支付宝直连
                    case 4:
                        payWithWebPage();
                        break;
                    default:
                        break;
                }
            }

        });
        if (isPasswordMissing()) {
            confirmButton.setText("设置密码");
        }
        confirmButton.setTextSize(Dimens.BUTTON_TEXT_SIZE);
        confirmButton.setPadding(0, Dimens.MARGIN_MEDIUM, 0, Dimens.MARGIN_MEDIUM);
        buttonLayout.addView(confirmButton);
        return buttonLayout;
    }

    private void rechargeByPhone() {
        Utils.log(TAG, "rechargeByPhone():" + payState);
        // Until a policy has loaded, phone recharge stops here with a toast.
        if (payMethod.equals("-1")) {
            Utils.showToastString(mContext, "网络信号异常，请稍后再试");
            return;
        }
        // Logs the event with type "1" and the current payMethod before dispatching on payState.
        RechargeManager.logRechargeEvent(mContext, "E0011_3",
                "1", payMethod, phone, String.valueOf(points));
        switch (payState) {
            case 0:
                verifyAndPay();
                break;
            case 1:
                verifyAndPaySms();
                break;
            case 2:
                requestSmsCode();
                break;
            case stateDone:
                verifyAndPaySms();
                break;
            default:
                break;
        }
    }

    private void rechargeByCard() {
        RechargeManager.logRechargeEvent(mContext, "E0011_3",
                "2", null, phone, null);
        showProgressDialog("正在处理...", false);
        // The card secret and the receiving number both come from the Bundle.
        RechargeManager.cardRecharge(userId, userSession, isLocal, phone, "3",
                receiverPhone, cardPassword, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        dismissProgressDialog();
                        showRechargeResult(true);
                    }

                    @Override
                    public void onFailure(String status, String message) {
                        dismissProgressDialog();
                        // "201210" gives a fixed message, and "201258" gives the monthly
                        // failure-limit message filled with rechargeLimit.
                        if ("201210".equals(status)) {
                            showErrorMessage("暂时无法充值");
                        } else if ("201258".equals(status)) {
                            String result = Utils.formatPlaceholders("抱歉！该账户本月使用移动充值卡充值失败次数已达{0}次，" +
                                    "请次月再试，或使用其他充值方式。", new String[]{String.valueOf(rechargeLimit)});
                            showMessageDialog("提示", result);
                            // Clears the stored card-failure record whose key ends with Const.PI.
                            DataStore.removeExternalData(mContext, "limit_recharge_card_error_" + Const.PI);
                        } else {
                            Utils.log(TAG, "message" + status);
                            // "1007" and "201225" go back one screen; other codes show the failure
                            // dialog first, and showRechargeError runs in both cases.
                            if ("1007".equals(status) || "201225".equals(status)) {
                                goBack();
                            } else {
                                showRechargeResult(false);
                            }
                            RechargeManager.showRechargeError(mContext, status, message);
                        }
                    }
                });
    }

    /**
     * A single-button dialog whose only button, labelled "取消", just closes it.
     */
    private void showMessageDialog(String title, String message) {
        LinearLayout dialogBody = createLinearContainer(true, false, Gravity.CENTER, Dimens.MARGIN_MEDIUM * 2);
        dialogBody.addView(createLabel(message, Color.DKGRAY, Dimens.TEXT_SIZE));
        createOneButtonDialog(title, "取消", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        }, dialogBody).show();
    }

    // 提交充值请求
    private void submitRecharge(String propsId, String url) {
        // Sends the already-built URL; the propsId argument is not read here.
        ChargeRequests.sendSecurityRecharge(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                dismissProgressDialog();
                showRechargeResult(true);
            }

            @Override
            public void onFailure(String status, String message) {
                dismissProgressDialog();
                Utils.log("GameSDK", "Failed:" + status + "," + message, true);
                // Codes are searched inside message, and the first match wins. The captcha and
                // SMS-code cases apply only when that input exists, and clear it so the user can
                // retry.
                if (captchaInput != null && message.contains("201243")) {// 验证码有误，请重新输入
                    captchaInput.setText("");
                    loadCaptcha(captchaImage);
                    showErrorMessage("验证码有误，请重新输入");
                } else if (smsCodeInput != null && message.contains("201242")) {// 短信验证码有误，请重新输入
                    smsCodeInput.setText("");
                    showErrorMessage("短信验证码有误，请重新输入");
                } else if (message.contains("201006") && !ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payMethod)) {
                    Utils.showToastString(mContext, "话费余额不足");
                } else if ("201210".equals(status)) {
                    showErrorMessage("暂时无法充值");
                } else {
                    showRechargeResult(false);
                    RechargeManager.showRechargeError(mContext, status, message);
                }
            }
        });
    }

    /**
     * Passes false as the second flag, so a success shows "submitted" only in recharge-card mode
     * and "succeeded" otherwise.
     */
    private void showRechargeResult(boolean successful) {
        showResult(successful, false);
    }

    @Override
    public void onLayout() {
        // Removes the old children first, so each rebuild after a policy load or rotation starts
        // from an empty view.
        removeAllViews();
        addView(createLogoTitleBar());
        addView(createUserTitleBar("账号充值"));
        addView(createColoredBar(true, Dimens.BAR_HEIGHT, Dimens.PADDING_SMALL));
        addView(createLabelRow("确认订单", Dimens.labelRowColor, Dimens.TEXT_SIZE, Dimens.PADDING_SMALL));
        addView(createRechargeInfoPanel());
        addView(createConfirmButtonRow());
    }

    @Override
    public void onLandscapeLayout() {
        removeAllViews();
        addView(createDefaultTitleBar("账号充值"));
        addView(createColoredBar(true, Dimens.BAR_HEIGHT, Dimens.PADDING_SMALL));
        addView(createLabelRow("确认订单", Dimens.labelRowColor, Dimens.TEXT_SIZE, Dimens.PADDING_SMALL));
        // In landscape only the info panel scrolls, at weight 0.5, while the confirm row stays
        // outside the scroll view so it is always visible.
        ScrollView scrollView = createScrollView(0.5f);
        scrollView.addView(createRechargeInfoPanel());
        addView(scrollView);
        addView(createConfirmButtonRow());
    }

}
