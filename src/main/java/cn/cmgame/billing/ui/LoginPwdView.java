/*
 * Shows the password step of an account login, with the user name taken either from the caller or
 * from the saved account. The form has a password box, remember-password and auto-login boxes, and
 * links to switch account, recover the password, register and open help. onLayout and
 * onLandscapeLayout each add title bars and then buildFormLayout, which picks a landscape or
 * portrait arrangement from the inherited landscape flag. Pressing login calls loginWithPassword,
 * which asks LoginManager to log in and, on success, stores the name, password and auto-login
 * choice according to the two check boxes. With a callback the parent is dismissed and the result
 * handed on. Without one, a user with no phone number is offered a bind dialog, and anyone else
 * refreshes startView.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.Dimens.Alignment;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.sdk.util.Utils;

public class LoginPwdView extends BaseView {
    
    /**
     * Assigned only inside buildFormLayout, so it is null until the form has been built; the login
     * success handler checks for null before reading it.
     */
    private CheckBox rememberPwdCheck;
    
    /**
     * Read by the success handler to decide whether the auto-login index is saved or cleared; like
     * the remember box, it exists only once the form is built.
     */
    private CheckBox autoLoginCheck;
    
    private StartView startView;
    
    /**
     * Either the name the caller passed or the name LoginManager saved; shown read-only as a label
     * and sent with the typed password.
     */
    private String userName;
    
    /**
     * Filled from the saved password only when the saved name is used; a caller-supplied name
     * leaves it empty, so the password box starts blank.
     */
    private String password;
    /**
     * Optional; when non-null, both login outcomes dismiss the parent and report to it instead of
     * going on to the bind prompt or a refresh.
     */
    private ResultCallback callback;
    
    /**
     * Passes no name and no callback, so the saved account name and saved password are used.
     */
    public LoginPwdView(Context context, StartView startView) {
        this(context, startView, null, null);
    }
    
    public LoginPwdView(Context context, StartView startView, String userName,
            ResultCallback callback) {
        super(context);
        this.startView = startView;
        // A null or empty name falls back to the stored credentials; any other name is used with
        // an empty password.
        if (userName == null || TextUtils.isEmpty(userName)) {
            this.userName = LoginManager.getInstance().getUserName();
            this.password = LoginManager.getInstance().getSavedPassword();
        } else {
            this.userName = userName;
            this.password = "";
        }
        this.callback = callback;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Kept after the field assignments because buildFormLayout reads userName and password.
        onOrientationChanged();
    }
    
    /**
     * The parameter is the text typed in the box and shadows the field; it is what gets saved when
     * remember-password is checked.
     */
    private void loginWithPassword(String password) {
        // Both callbacks dismiss this progress dialog first, so it closes whatever the outcome.
        showProgressDialog("正在为您登录...", false);
        LoginManager.getInstance().loginByAccount(userName, password,
                new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                dismissProgressDialog();

                // Auto-login is switched off on every success regardless of the check box; only
                // the saved index below records the user's choice.
                LoginManager.getInstance().setAutoLoginEnabled(false);
                LoginManager.getInstance().saveUsername(userName);
                // Example: remember checked and auto-login unchecked saves the password and clears
                // the auto-login index; both unchecked clears both.
                if (rememberPwdCheck != null && rememberPwdCheck.isChecked()) {
                    LoginManager.getInstance().savePassword(password);
                } else {
                    LoginManager.getInstance().clearSavedPassword();
                }
                if (autoLoginCheck != null && autoLoginCheck.isChecked()) {
                    LoginManager.getInstance().saveAutoLoginIndex(String.valueOf(true));
                } else {
                    LoginManager.getInstance().clearAutoLoginIndex();
                }
                // With a callback the bind prompt is skipped; the parent is closed and the raw
                // result is forwarded unchanged.
                if (callback != null) {
                    parent.dismiss();
                    callback.onSuccess(result);
                } else {
                    // Without a callback the result is cast to an XmlNode user record; an empty or
                    // missing tel value leads to the bind dialog.
                    XmlNode user = (XmlNode) result;
                    String tel = user.get("tel");
                    if (TextUtils.isEmpty(tel)) {
                        showBindDialog(user);
                    } else if (startView != null) {
                        startView.refresh();
                    }
                }
            }
            
            @Override
            public void onFailure(String resultCode, String msg) {
                dismissProgressDialog();

                // The error toast is shown even when a callback is set, before the parent is
                // dismissed and the failure forwarded.
                showLoginError(resultCode, msg);
                if (callback != null) {
                    parent.dismiss();
                    callback.onFailure(resultCode, msg);
                }
            }
        });
    }
    
    /**
     * Creates every control first and then adds the same instances in one of two arrangements, so
     * each control is attached in only one place.
     */
    private LinearLayout buildFormLayout() {
        LinearLayout containerLayout = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL, Dimens.spacingLarge);
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        
        ImageView userIconView = new ImageView(mContext);
        // When no icon is stored, the image view stays empty but still takes its slot in the
        // layout.
        Bitmap userIcon = LoginManager.getInstance().getUserIcon();
        if (userIcon != null) {
            userIconView.setImageBitmap(userIcon);
        }
        
        TextView changeAccountButton = createUnderlinedLink("切换账号", Dimens.linkColor,
                Dimens.textSizeMedium, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.showView(new LoginAccountView(mContext, startView, true));
            }
        });
        
        TextView userNameTextView = createLabel(userName, Color.GRAY, Dimens.textSizeMedium);
        // The width fraction is halved in landscape; the trailing 1 is passed through to
        // createEditText.
        final EditText pwdEditText = createEditText("请输入密码",
                landscape ? 0.5f : 1.0f, 1);
        if (!TextUtils.isEmpty(password)) {
            pwdEditText.setText(password);
        }
        rememberPwdCheck = createCheckBox("记住密码", Color.GRAY, Dimens.textSizeSmall);
        // Remember-password starts checked on every build, whatever the user chose before.
        rememberPwdCheck.setChecked(true);
        rememberPwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Unchecking remember also unchecks auto-login, so auto-login is never left on
                // without remember.
                if (isChecked == false) {
                    autoLoginCheck.setChecked(false);
                }
                rememberPwdCheck.setChecked(isChecked);
            }
        });
        TextView forgetPwdButton = createUnderlinedLink("找回密码", Dimens.linkColor, Dimens.textSizeSmall, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.showView(new RetrivePwdView(mContext, userName, startView));
            }
        });
        final String autoLogin = LoginManager.getInstance().getAutoLoginIndex();
        autoLoginCheck = createCheckBox("自动登录", Color.GRAY, Dimens.textSizeSmall);
        // Boolean.valueOf gives true only for the text true, in any letter case, so any other
        // stored value leaves the box unchecked; the success handler saves exactly
        // String.valueOf(true).
        autoLoginCheck.setChecked(!TextUtils.isEmpty(autoLogin) && Boolean.valueOf(autoLogin));
        autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Checking auto-login forces remember on; unchecking auto-login leaves remember as
                // it is.
                if (isChecked) {
                    rememberPwdCheck.setChecked(isChecked);
                }
            }
        });
        Button loginButton = createSelectableButton("登录", true, landscape ? 0.5f : 1.0f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = pwdEditText.getText().toString();
                // An empty box only shows a toast and no request is sent; any non-empty text,
                // including spaces, is sent.
                if (TextUtils.isEmpty(pwd)) {
                    Utils.showToastString(mContext,
                            "请输入密码");
                } else {
                    loginWithPassword(pwd);
                }
            }
        });
        Button register = createStyledButton("注册", landscape ? 0.2f : 0.4f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isChinaMobileSim is false, the phone-entry registration is always shown;
                // otherwise the type chooser is shown only if a phone number has already been
                // saved.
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
        
        // Landscape pairs controls side by side in rows sized to half the screen width; portrait
        // stacks them in one column separated by spacer bars.
        if (landscape) {
            containerLayout.setPadding(Dimens.spacingLarge, Dimens.spacingMedium, Dimens.spacingLarge, Dimens.spacingMedium);
            LinearLayout userIconAndName = alignViews(Alignment.ALIGN_LEFT, false, Dimens.spacingMedium,
                    userIconView, userNameTextView);
            userIconAndName.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout iconAndChangeAccount = alignViews(Alignment.ALIGN_ENDS_BOTH,
                    true, 0, userIconAndName, changeAccountButton);
            ((LayoutParams) iconAndChangeAccount.getLayoutParams()).width= (int) (0.5 * Dimens.screenWidth);
            containerLayout.addView(iconAndChangeAccount);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingSmall));
            // The password box and remember box share one row, aligned at their bottoms and
            // indented by formIndent.
            LinearLayout pwdInput = alignViews(Alignment.ALIGN_LEFT, false, Dimens.spacingLarge,
                    pwdEditText, rememberPwdCheck);
            pwdInput.setGravity(Gravity.BOTTOM);
            ((LayoutParams) pwdInput.getLayoutParams()).leftMargin = Dimens.formIndent;
            containerLayout.addView(pwdInput);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingMedium));
            containerLayout.addView(loginButton);
            
            LinearLayout autoLoginAndFindPwd = alignViews(Alignment.ALIGN_ENDS_BOTH,
                    true, 0, autoLoginCheck, forgetPwdButton);
            ((LayoutParams) autoLoginAndFindPwd.getLayoutParams()).width= (int) (0.5 * Dimens.screenWidth);
            containerLayout.addView(autoLoginAndFindPwd);
            // Weight 1.0 lets this container take the remaining height, and its bottom gravity
            // keeps register and help at the lower edge.
            LinearLayout bottomContainer = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
            bottomContainer.setLayoutParams(new  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            register.setPadding(Dimens.spacingMedium, Dimens.spacingSmall, Dimens.spacingMedium, Dimens.spacingSmall);
            LinearLayout bottomButtonsAligned = alignViews(Alignment.ALIGN_CENTER,
                    true, Dimens.spacingLarge, register, helpLink);
            ((LayoutParams) bottomButtonsAligned.getLayoutParams()).width= (int) (0.5 * Dimens.screenWidth);
            bottomContainer.addView(bottomButtonsAligned);
            containerLayout.addView(bottomContainer);
        } else {
            LinearLayout userIconChangeAccountContainer = createLinearContainer(false, true, Gravity.CENTER_HORIZONTAL, 0);
            userIconChangeAccountContainer.setLayoutParams(new  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams userIconParams = new  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            userIconParams.gravity = Gravity.CENTER_HORIZONTAL;
            // A negative right margin of three XLarge spacings shrinks the room the weighted icon
            // claims, pulling the zero-weight switch-account link that follows towards it.
            userIconParams.rightMargin = - 3 * Dimens.spacingXLarge;
            userIconView.setLayoutParams(userIconParams);
            changeAccountButton.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams changeAccountParams = new  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            changeAccountParams.gravity = Gravity.BOTTOM;
            changeAccountButton.setLayoutParams(changeAccountParams);
            userIconChangeAccountContainer.addView(userIconView);
            userIconChangeAccountContainer.addView(changeAccountButton);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingMedium));
            containerLayout.addView(userIconChangeAccountContainer);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            containerLayout.addView(userNameTextView);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            containerLayout.addView(pwdEditText);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            containerLayout.addView(loginButton);
            // Portrait puts remember and recover-password at opposite ends of one row, with
            // auto-login on its own line below.
            LinearLayout rememberAndForgetPwd = alignViews(Alignment.ALIGN_ENDS_BOTH,
                    true, 0, rememberPwdCheck, forgetPwdButton);
            containerLayout.addView(createColoredBar(true, 0, Dimens.spacingLarge));
            containerLayout.addView(rememberAndForgetPwd);
            containerLayout.addView(autoLoginCheck);
            // Same bottom-pinned container as in landscape, but register and help are stacked
            // vertically.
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
     * Maps a failure code to a toast: the three listed codes get the wrong-account-or-password
     * text, -2 shows the server message as given, and other codes show a generic failure.
     */
    private void showLoginError(String code, String msg) {
        if ("601000006".equals(code) || "601000001".equals(code) || "601000103".equals(code)) {
        Utils.showToastString(mContext,
            "账号或密码错误，请重新输入");
        } else if ("-2".equals(code)) {
            Utils.showToastString(mContext, msg);
        } else if ("601210003".equals(code)) {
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
    
    /**
     * Reached only after a successful login without a callback whose user record lacks a phone
     * number; cancel refreshes startView, and confirm opens BindView with the same record.
     */
    private void showBindDialog(final XmlNode u) {
        LinearLayout layout = createLinearContainer(true, false, Gravity.CENTER, Dimens.spacingXLarge);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(createLabel("为了更好的游戏体验，请先绑定手机号码。",
                Color.DKGRAY, Dimens.textSizeMedium));
        Dialog dialog = createTwoButtonDialog("", "取消", "确定",
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (startView != null) {
                    startView.refresh();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                parent.showView(new BindView(mContext, "3", u, startView));
            }
        }, layout);
        dialog.show();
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
