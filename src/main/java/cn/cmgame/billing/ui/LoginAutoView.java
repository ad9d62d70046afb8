/*
 * Shows the remembered account with a three-second countdown, then logs in with the username and
 * password saved in LoginManager without asking the user. The constructor reads the saved
 * credentials, calls onOrientationChanged and starts a CountDownTimer. Its ticks rewrite the
 * countdown label through showProgress, and its finish calls LoginManager.loginByAccount. A
 * switch-account link cancels the timer and replaces this view with a cleared LoginAccountView;
 * detaching from the window also cancels it. On success the result goes to loginCallback, or else
 * checkBindingOrRefresh offers phone binding or refreshes the start view; on failure
 * handleLoginError picks the toast.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

public class LoginAutoView extends BaseView {
    /**
     * Read once in the constructor; later changes in LoginManager do not reach this view.
     */
    private String userName;
    private String password;
    private ResultCallback loginCallback;
    private StartView startView;

    /**
     * Kept so the switch-account link and onDetachedFromWindow can cancel the pending login before
     * it fires.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set by createAutoLoginLayout; showProgress does nothing until both this and countdownText
     * exist.
     */
    private LinearLayout progressLayout;
    private TextView countdownText;

    public LoginAutoView(Context context, StartView startView) {
        this(context, startView, null);
    }

    public LoginAutoView(final Context context, final StartView startView, ResultCallback loginCallback) {
        super(context);
        this.startView = startView;
        this.loginCallback = loginCallback;

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Read before onOrientationChanged, which may build the name label from userName.
        userName = LoginManager.getInstance().getUserName();
        password = LoginManager.getInstance().getSavedPassword();
        onOrientationChanged();

        // Started after the layout call, so ticks normally find countdownText.
        startCountDown();
    }

    @Override
    public void onLayout() {
        addView(createLogoTitleBar());

        addView(createUserTitleBar("和游戏账号登录"));
        addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.PADDING_NORMAL));

        addView(createAutoLoginLayout());
    }

    @Override
    public void onLandscapeLayout() {
        addView(createDefaultTitleBar("和游戏账号登录"));
        addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.SPACING_SMALL));

        addView(createAutoLoginLayout());
    }

    private LinearLayout createAutoLoginLayout() {
        LinearLayout ret = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL, Dimens.PADDING_NORMAL);
        ret.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        LinearLayout userPanel = createLinearContainer(false, true, Gravity.CENTER_HORIZONTAL, 0);
        userPanel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView userIcon = new ImageView(mContext);
        Bitmap iconBitmap = LoginManager.getInstance().getUserIcon();
        if (iconBitmap != null)
            userIcon.setImageBitmap(iconBitmap);

        LayoutParams userIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        userIconParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The negative right margin, three times MARGIN_NORMAL, lets the weighted icon extend
        // under the zero-weight link, which keeps the icon visually centred.
        userIconParams.rightMargin= -(Dimens.MARGIN_NORMAL * 3);
        userIcon.setLayoutParams(userIconParams);

        TextView changeUserLink = createUnderlinedLink("切换账号", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL,
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling first stops onFinish from logging in the old account after the user
                // leaves. Hiding the progress panel keeps the countdown from showing.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    showProgress(null);
                }
                // replaceView with clearFields true opens the manual form with blank fields and
                // auto-login unchecked.
                parent.replaceView(new LoginAccountView(mContext, startView, true));
            }
        });
        changeUserLink.setGravity(Gravity.RIGHT);
        LayoutParams changeUserParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
        changeUserParams.gravity = Gravity.BOTTOM;
        changeUserLink.setLayoutParams(changeUserParams);
        userPanel.addView(userIcon);
        userPanel.addView(changeUserLink);

        TextView userNameLabel = createLabel(userName, Color.GRAY, Dimens.TEXT_SIZE_NORMAL);

        if (!landscape) {
            ret.addView(userPanel);
            ret.addView(createColoredBar(true, 0, Dimens.SPACING_SMALL));
            ret.addView(userNameLabel);
        } else {
            // Landscape adds wide side padding, three times MARGIN_NORMAL, so the narrow content
            // stays centred.
            ret.setPadding(Dimens.MARGIN_NORMAL * 3, Dimens.PADDING_NORMAL, Dimens.MARGIN_NORMAL * 3, 0);
            ret.addView(userPanel);
            ret.addView(createColoredBar(true, 0, Dimens.SPACING_SMALL));
            ret.addView(userNameLabel);
        }

        progressLayout = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
        LayoutParams processParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        // Weight 1 with BOTTOM gravity pushes the progress panel to the bottom, held four margins
        // above the edge.
        processParams.bottomMargin = Dimens.MARGIN_NORMAL * 4;
        progressLayout.setLayoutParams(processParams);

        ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmallInverse);
        // The label starts at 3 seconds to match the countdown length before the first tick
        // replaces it.
        countdownText = createLabel(Utils.formatPlaceholders("正在为您登录（{0}秒）...", new String[]{"3"}),
                Color.WHITE, Dimens.TEXT_SIZE_NORMAL);
        LinearLayout progressPanel = alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.PADDING_SMALL,
                progressBar, countdownText);
        progressPanel.setBackgroundColor(Color.GRAY);
        progressPanel.setPadding(Dimens.PADDING_SMALL, Dimens.PADDING_SMALL, Dimens.PADDING_SMALL,
                Dimens.PADDING_SMALL);
        progressLayout.addView(progressPanel);

        ret.addView(progressLayout);
        return ret;
    }

    /**
     * 开始倒计时
     */
    private void startCountDown() {
        // 3200 ms in 1000 ms steps. onTick truncates the remaining time to whole seconds; for
        // example 2200 ms left shows 2. The login starts only from onFinish.
        countDownTimer = new CountDownTimer(3200, 1000) {
            public void onFinish() {
                showProgress(Utils.formatPlaceholders("正在为您登录...", new String[0]));
                LoginManager.getInstance().loginByAccount(userName, password, new ResultCallback() {
                    @Override
                    public void onSuccess(Object t) {
                        // An empty text hides the progress layout, so this call removes the panel
                        // once the server answers.
                        showProgress(null);
                        // 如果使用密码登录成功后，不在使用库自启动时自动登录了。
                        LoginManager.getInstance().setAutoLoginEnabled(false);

                        if (loginCallback != null) {
                            // With a callback, the whole container is closed before the result is
                            // handed over, on success and on error alike.
                            parent.dismiss();
                            loginCallback.onSuccess(t);
                        } else {
                            // Without a callback, success data is taken from LoginManager's stored
                            // user rather than from t.
                            checkBindingOrRefresh();
                        }
                    }

                    @Override
                    public void onError(String code, String body) {
                        showProgress(null);
                        // Without a callback, the view stays open with the progress hidden, and
                        // only the toast reports the failure.
                        handleLoginError(code, body);
                        if (loginCallback != null) {
                            parent.dismiss();
                            loginCallback.onError(code, body);
                        }
                    }
                });
            }

            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished / 1000;
                showProgress(Utils.formatPlaceholders("正在为您登录（{0}秒）...", new String[]{"" + sec}));
            }
        }.start();
    }

    /**
     * 自动登录成功执行此方法。
     */
    private void checkBindingOrRefresh() {
        // 如果没有绑定手机号提示绑定，并刷新游戏主页面数据
        XmlNode user = LoginManager.getInstance().getSecondaryUser();
        // A null user skips the prompt and goes straight to refreshing; only a user node with an
        // empty tel entry is asked to bind.
        if (user != null && TextUtils.isEmpty(user.get("tel")))
            showBindPhoneDialog(user);
        else {
            if (startView != null)
                startView.refresh();
        }
    }

    /**
     * Same mapping as the manual login screen: three codes give the wrong-credentials toast, "-2"
     * shows the server body, and the rest give the generic toast unless the current charge item's
     * login is expired.
     */
    private void handleLoginError(final String code, final String body) {
        // 账号－密码协议错误弹出提示
        if ("601000006".equals(code) || "601000001".equals(code) || "601000103".equals(code))
            Utils.showToastString(mContext, "账号或密码错误，请重新输入");
        else if ("-2".equals(code))
            Utils.showToastString(mContext, body);
        else if ("601210003".equals(code)) {
            Utils.showToastString(mContext, "登录失败");
        } else {
            // 验证是否过期
            if (BillingManager.getCurrentChargeItem() != null
                    && LoginManager.getInstance().isLoginExpired(BillingManager.getCurrentChargeItem()))
                return;

            Utils.showToastString(mContext, "登录失败");
        }
    }

    private void showBindPhoneDialog(final XmlNode user) {
        LinearLayout ret = createLinearContainer(true, false, Gravity.CENTER, Dimens.MARGIN_NORMAL);
        ret.setBackgroundColor(Color.WHITE);
        ret.addView(createLabel("为了更好的游戏体验，请先绑定手机号码。", Color.DKGRAY, Dimens.TEXT_SIZE_NORMAL));

        // Unlike the manual login screen, the dialog is shown even without a start view, and the
        // cancel handler guards against the null.
        createTwoButtonDialog("", "取消", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();

                // 这里不做手机绑定判断
                if (startView != null)
                    startView.refresh();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();

                parent.showView(new BindView(mContext, "3", user, startView));
            }
        }, ret).show();
    }

    protected void showProgress(String text) {
        if (progressLayout != null && countdownText != null) {
            // Null or empty text hides the progress layout. Nothing in this class makes it visible
            // again, so later text only updates the hidden label.
            if (TextUtils.isEmpty(text))
                progressLayout.setVisibility(View.GONE);

            countdownText.setText(text);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops a login from starting after the view has been removed from the
        // window.
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDetachedFromWindow();
    }
}
