/*
 * Runs phone-number registration as a two-step screen. The phone step checks the number locally,
 * gets a client voucher and asks the server about the number. On code "1010" it swaps in the SMS
 * code step and requests a code. The code step stores the entered code and swaps in password
 * setup, whose submit sends phone, voucher, code and password to AccountApi.register. switchStep
 * replaces everything inside contentLayout with a step indicator plus the new step view, and
 * records the step that goBack reads; phone, token and smsCode are kept in fields across these
 * asynchronous steps.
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

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.StringCallback;
import cn.cmgame.sdk.util.Utils;

public class RegisterTelView extends BaseView {
  private static final String TAG = "RegisterTel";
  // 0 = phone number verification, 1 = password setup
  private int step;
  /**
   * Holds the step indicator and the current step view; it is set only by onLayout or
   * onLandscapeLayout, so switchStep shows nothing before one of them has run.
   */
  private LinearLayout contentLayout;
  /**
   * phone is stored once the typed number passes the local checks; token is the client voucher
   * used for the status check, SMS requests and registration.
   */
  private String phone, token;
  /**
   * When true, the screen starts at password setup (step 1) instead of the phone step.
   */
  private boolean passwordFirst;
  private EditText phoneInput;
  private Button sendCodeButton;
  /**
   * Replaced on each resend click; requestSmsCode reports failures to whichever instance is
   * current at that moment.
   */
  private CountdownTimer smsCountdown;
  private TextView resendView;
  /**
   * Code typed on the code step, held until the password step submits it; nothing checks it before
   * registration, where a wrong code comes back as "1006".
   */
  private String smsCode;
  private StartView startView;

  public RegisterTelView(Context context, boolean passwordFirst, StartView startView) {
    super(context);
    this.startView = startView;
    this.passwordFirst = passwordFirst;
    setOrientation(LinearLayout.VERTICAL);
    setBackgroundColor(Color.WHITE);
    setGravity(Gravity.CENTER_HORIZONTAL);
    onOrientationChanged();
  }

  /**
   * Reads the "usr-tb-cid" entry from the game info and registers. isTempAccount maps true to 1
   * and false to 0, and this class always passes false. On success the phone becomes the saved
   * username, any saved password is cleared and the start view, if given, is refreshed; on failure
   * handleRegisterError picks the message.
   */
  private void submitRegistration(final String phone, String smsCode, boolean isTempAccount, final String password) {
    showProgressDialog("正在为您注册...", false);
    String cid = BillingManager.getInstance().getGameInfo().get("usr-tb-cid");
    AccountApi.register(phone, 3, token, smsCode, isTempAccount ? 1 : 0, password, cid, new ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        dismissProgressDialog();
        LoginManager.getInstance().saveUsername(phone);
        LoginManager.getInstance().clearSavedPassword();
        if (startView != null) {
          startView.refresh();
        }
      }

      @Override
      public void onFailure(String code, String message) {
        dismissProgressDialog();
        handleRegisterError(code, message);
      }
    });
  }

  /**
   * Success only logs. Failure hands the code and message to the current smsCountdown, so
   * smsCountdown must exist before this is called; verifyPhone builds the code layout, which
   * creates it, just ahead of the call.
   */
  private void requestSmsCode(String phone, String token, String sessionId) {
    AccountApi.requestSmsCode(phone, token, sessionId, new ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        Utils.log(TAG, "fetchSmscode>>>OK");
      }

      @Override
      public void onFailure(String code, String message) {
        smsCountdown.onError(code, message);
        Utils.log(TAG, "fetchSmscode>>>FAILED=" + message);
      }
    });
  }

  /**
   * A successful response means an account of this number exists, so login with it is offered as
   * for "2001". "1010" opens the code step and "-2" shows the server message. Any other code
   * leaves the phone screen as it is.
   */
  private void verifyPhone() {
    showProgressDialog("正在处理...", false);
    AccountApi.checkPhoneStatus(phone, token, "", new ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        dismissProgressDialog();
        showRegisteredDialog();
      }

      @Override
      public void onFailure(String code, String message) {
        dismissProgressDialog();
        if ("1010".equals(code)) {
          // The code layout is built first because it creates smsCountdown, which a failed
          // requestSmsCode needs; the step number stays 0, so goBack still passes straight to
          // BaseView.
          switchStep(0, buildCodeLayout());
          requestSmsCode(phone, token, "");
        } else if ("2001".equals(code)) {
          showRegisteredDialog();
        } else if ("-2".equals(code)) {
          Utils.showToastString(mContext, message);
        }
      }
    });
  }

  /**
   * Shown when an 11-character number fails Utils.matchesMobilePattern; dismissing it empties the
   * phone field.
   */
  private void showUnsupportedDialog() {
    LinearLayout content = createLinearContainer(true, false, Gravity.CENTER, Dimens.dialogPadding);
    content.addView(createLabel("暂不支持非中国移动号码注册", Color.DKGRAY, Dimens.textSizeMedium));
    createOneButtonDialog("", "知道了", new OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog();
        phoneInput.setText("");
      }
    }, content).show();
  }

  /**
   * Shared outcome for an existing number, reached from the status check or from registration code
   * "2003": the first button opens password login prefilled with phone, the second empties the
   * phone field so another number can be tried.
   */
  private void showRegisteredDialog() {
    LinearLayout content = createLinearContainer(true, false, Gravity.CENTER, Dimens.dialogPadding);
    content.addView(createLabel("已经注册过该号码，是否立即使用该号码登录？", Color.DKGRAY, Dimens.textSizeLarge));
    createTwoButtonDialog("", "立即登录", "其他号码注册", new OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog();
        parent.showView(new LoginPwdView(mContext, startView, phone, null));
      }
    }, new OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog();
        phoneInput.setText("");
      }
    }, content).show();
  }

  /**
   * Reuses the cached client voucher when it is non-empty. Otherwise it fetches one and verifies
   * only on success; a fetch failure just shows its message and leaves the phone step as it is.
   */
  private void fetchTokenAndVerify() {
    token = LoginManager.getClientVoucher();
    if (!TextUtils.isEmpty(token)) {
      verifyPhone();
    } else {
      LoginManager.getInstance().fetchClientVoucher(new StringCallback() {
        @Override
        public void onFailure(String message) {
          Utils.showToastString(mContext, message);
        }

        @Override
        public void onSuccess(String newToken) {
          token = newToken;
          verifyPhone();
        }
      });
    }
  }

  /**
   * Maps registration failure codes to feedback: "1006" asks for the SMS code again, "2003" offers
   * login with the number, "-2" shows the server text, and any other code shows a generic failure.
   */
  private void handleRegisterError(String code, String message) {
    if ("1006".equals(code)) {
      Utils.showToastString(mContext, "验证码错误，请重新输入验证码");
    } else if ("2003".equals(code)) {
      showRegisteredDialog();
    } else if ("-2".equals(code)) {
      Utils.showToastString(mContext, message);
    } else {
      Utils.showToastString(mContext, "注册失败");
    }
  }

  /**
   * The step field is updated even while contentLayout is null, but views are added only once it
   * exists. The indicator is rebuilt each time with both step titles and newStep.
   */
  public void switchStep(int newStep, View layout) {
    step = newStep;
    if (contentLayout != null) {
      contentLayout.removeAllViews();
      contentLayout.addView(createStepIndicator(newStep, new String[]{"手机号码验证", "密码设置"}));
      contentLayout.addView(layout);
    }
  }

  @Override
  public void onLayout() {
    addView(createLogoTitleBar());
    addView(createUserTitleBar("手机号注册"));
    addView(createColoredBar(true, Dimens.barColor, Dimens.padding));
    addView(createColoredBar(true, 0, Dimens.padding));
    // Created before switchStep runs, because switchStep adds views only when contentLayout is
    // non-null.
    contentLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
    contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    // The starting step comes from passwordFirst, not from the step field, so each build of this
    // layout starts at the first step of its mode.
    if (passwordFirst) {
      switchStep(1, buildPasswordLayout());
    } else {
      switchStep(0, buildPhoneLayout());
    }
    addView(contentLayout);
  }

  /**
   * Landscape build with a single default title bar and a thinner spacer; contentLayout and the
   * starting-step choice match onLayout.
   */
  @Override
  public void onLandscapeLayout() {
    addView(createDefaultTitleBar("手机号注册"));
    addView(createColoredBar(true, Dimens.barColor, Dimens.gapSmall));
    contentLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
    contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    if (passwordFirst) {
      switchStep(1, buildPasswordLayout());
    } else {
      switchStep(0, buildPhoneLayout());
    }
    addView(contentLayout);
  }

  /**
   * On the phone or code step (step 0), back passes to BaseView.goBack. On password setup it asks
   * first, and confirming rebuilds the phone step with a new, empty input.
   */
  @Override
  public void goBack() {
    if (step == 0) {
      super.goBack();
    } else {
      LinearLayout content = createLinearContainer(true, false, Gravity.CENTER, Dimens.dialogPadding);
      content.addView(createLabel("你已验证手机号了，是否需要重新验证？", Color.BLACK, Dimens.textSizeMedium));
      createTwoButtonDialog("", "确定", "取消", new OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissDialog();
          switchStep(0, buildPhoneLayout());
        }
      }, new OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissDialog();
        }
      }, content).show();
    }
  }

  /**
   * Builds the password step; the checkbox switches the field between plain and masked text.
   * Submit rejects an empty field and anything AccountApi.isValidPassword refuses, then registers
   * with the phone and smsCode kept from the earlier steps.
   */
  public LinearLayout buildPasswordLayout() {
    LinearLayout layout = createLinearContainer(true, true, landscape ? Gravity.CENTER : Gravity.LEFT, Dimens.padding);
    TextView label = createLabel("设置密码", Color.BLACK, Dimens.textSizeMedium);
    final EditText passwordInput = createEditText("请输入6-18位数字或字母", landscape ? 0.5f : 1.0f, 1);
    CheckBox showPwdCheck = createCheckBox("显示密码", Color.GRAY, Dimens.textSizeMedium);
    showPwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        buttonView.setChecked(isChecked);
        if (isChecked) {
          passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
          passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
      }
    });
    Button submitButton = createSelectableButton("注册完成", true, landscape ? 0.5f : 1.0f, Dimens.textSizeMedium, new OnClickListener() {
      @Override
      public void onClick(View v) {
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
          Utils.showToastString(mContext, "请输入6-18位数字或字母");
        } else if (!AccountApi.isValidPassword(password)) {
          Utils.showToastString(mContext, "密码必须由6-18位数字或字母构成");
        } else {
          submitRegistration(phone, smsCode, false, password);
        }
      }
    });
    // In landscape the input takes weight 0.5, and the checkbox wrapper is half the screen wide
    // with a left margin of two paddings; for example, a 1080 px wide screen gives (int) (0.5 *
    // 1080) = 540 px.
    if (landscape) {
      layout.setPadding(Dimens.padding, Dimens.paddingVertical, Dimens.padding, Dimens.paddingVertical);
      layout.addView(alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.padding, label, passwordInput));

      LinearLayout checkWrapper = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, showPwdCheck);
      ((LinearLayout.LayoutParams) checkWrapper.getLayoutParams()).width = (int) (0.5 * Dimens.screenWidth);
      ((LinearLayout.LayoutParams) checkWrapper.getLayoutParams()).leftMargin = Dimens.padding * 2;
      layout.addView(checkWrapper);

      layout.addView(createColoredBar(true, 0, Dimens.padding));

      LinearLayout buttonWrapper = alignViews(Dimens.Alignment.ALIGN_CENTER, true, 0, submitButton);
      ((LinearLayout.LayoutParams) buttonWrapper.getLayoutParams()).leftMargin = Dimens.padding * 2;
      layout.addView(buttonWrapper);
    } else {
      layout.addView(label);
      layout.addView(createColoredBar(true, 0, Dimens.gapSmall));
      layout.addView(passwordInput);
      layout.addView(createColoredBar(true, 0, Dimens.gapSmall));
      layout.addView(showPwdCheck);
      layout.addView(createColoredBar(true, 0, Dimens.padding * 3));
      layout.addView(submitButton);
    }
    return layout;
  }

  /**
   * Builds the phone step and reassigns phoneInput and sendCodeButton, which the dialogs and
   * buildCodeLayout use later.
   */
  public LinearLayout buildPhoneLayout() {
    LinearLayout layout = createLinearContainer(true, true, landscape ? Gravity.CENTER : Gravity.LEFT, Dimens.padding);
    layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    TextView label = createLabel("手机号", Color.BLACK, Dimens.textSizeMedium);
    phoneInput = createEditText("请输入移动手机号码", landscape ? 0.5f : 1.0f, 2);
    TextView hint = createLabel("暂不支持非中国移动号码注册", Color.GRAY, Dimens.textSizeSmall);
    sendCodeButton = createSelectableButton("向我发送验证码", true, landscape ? 0.5f : 1.0f, Dimens.textSizeMedium, new OnClickListener() {
      @Override
      public void onClick(View v) {
        String phoneNumber = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
          Utils.showToastString(mContext, "请输入移动手机号码");
        } else if (phoneNumber.length() != 11) {
          Utils.showToastString(mContext, "手机号输入错误，请重新输入！");
        } else if (!Utils.matchesMobilePattern(phoneNumber)) {
          showUnsupportedDialog();
        } else {
          // The number is stored before the asynchronous check so later callbacks and steps can
          // use it. The register event is reported as soon as the local checks pass, whatever the
          // server answers later.
          phone = phoneNumber;
          fetchTokenAndVerify();
          LoginManager.reportRegisterEvent(mContext, "E0010_0", "1", phoneNumber);
        }
      }
    });
    if (landscape) {
      layout.setPadding(Dimens.padding, Dimens.paddingVertical, Dimens.padding, Dimens.paddingVertical);
      layout.addView(alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.padding, label, phoneInput));
      layout.addView(createColoredBar(true, 0, Dimens.gapTiny));
      LayoutParams hintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      hintParams.width = (int) (0.5 * Dimens.screenWidth);
      hintParams.leftMargin = Dimens.padding * 2;
      hint.setLayoutParams(hintParams);
      layout.addView(hint);
      layout.addView(createColoredBar(true, 0, Dimens.padding * 3));
      LinearLayout buttonWrapper = alignViews(Dimens.Alignment.ALIGN_CENTER, true, 0, sendCodeButton);
      ((LayoutParams) buttonWrapper.getLayoutParams()).leftMargin = Dimens.padding * 2;
      layout.addView(buttonWrapper);
    } else {
      layout.addView(label);
      layout.addView(createColoredBar(true, 0, Dimens.gapSmall));
      layout.addView(phoneInput);
      layout.addView(createColoredBar(true, 0, Dimens.gapSmall));
      layout.addView(hint);
      layout.addView(createColoredBar(true, 0, Dimens.padding * 3));
      layout.addView(sendCodeButton);
    }
    // Weight 1 lets this wrapper take the leftover height, and bottom gravity places the email
    // link at the bottom of that space.
    LinearLayout linkWrapper = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
    linkWrapper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    linkWrapper.addView(createUnderlinedLink("使用邮箱注册", Color.GRAY, Dimens.textSizeMedium, new OnClickListener() {
      @Override
      public void onClick(View v) {
        parent.showView(new RegisterEmailView(mContext, startView));
      }
    }));
    layout.addView(linkWrapper);
    return layout;
  }

  /**
   * Builds the code step. The countdown, tied to the resend link and the phone step's send button,
   * is created and started here at build time, before the code request is sent.
   */
  public LinearLayout buildCodeLayout() {
    LinearLayout layout = createLinearContainer(true, true, landscape ? Gravity.CENTER : Gravity.LEFT, Dimens.padding);
    layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    TextView label = createLabel("验证码", Color.BLACK, Dimens.textSizeMedium);
    final EditText codeInput = createEditText("请输入收到的验证码", landscape ? 0.5f : 1.0f);
    // Each resend starts a fresh countdown bound only to the link, with null for the button, and
    // requests another code with the same phone and token.
    resendView = createUnderlinedLink("重新获取", Dimens.linkColor, Dimens.textSizeMedium, new OnClickListener() {
      @Override
      public void onClick(View v) {
        smsCountdown = new CountdownTimer(mContext, resendView, null);
        smsCountdown.start();
        requestSmsCode(phone, token, "");
      }
    });
    smsCountdown = new CountdownTimer(mContext, resendView, sendCodeButton);
    smsCountdown.start();
    // Submit only checks that something was entered. It then stores the code and opens password
    // setup; the server judges the code only at registration.
    Button submitButton = createSelectableButton("提交验证码", true, landscape ? 0.5f : 1.0f, Dimens.textSizeMedium, new OnClickListener() {
      @Override
      public void onClick(View v) {
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
          Utils.showToastString(mContext, "请输入收到的验证码");
        } else {
          smsCode = code;
          switchStep(1, buildPasswordLayout());
        }
      }
    });
    if (landscape) {
      layout.setPadding(Dimens.padding, Dimens.paddingVertical, Dimens.padding, Dimens.paddingVertical);
      layout.addView(alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.padding, label, codeInput));
      layout.addView(createColoredBar(true, 0, Dimens.gapSmall));
      // Half the screen width with a two-padding left margin, as in the other landscape wrappers;
      // right alignment places the resend link at the right of that wrapper.
      LinearLayout linkWrapper = alignViews(Dimens.Alignment.ALIGN_RIGHT, true, 0, resendView);
      ((LayoutParams) linkWrapper.getLayoutParams()).width = (int) (0.5 * Dimens.screenWidth);
      ((LayoutParams) linkWrapper.getLayoutParams()).leftMargin = Dimens.padding * 2;
      layout.addView(linkWrapper);
      layout.addView(createColoredBar(true, 0, Dimens.padding * 3));
      LinearLayout buttonWrapper = alignViews(Dimens.Alignment.ALIGN_CENTER, true, 0, submitButton);
      ((LayoutParams) buttonWrapper.getLayoutParams()).leftMargin = Dimens.padding * 2;
      layout.addView(buttonWrapper);
    } else {
      layout.addView(label);
      layout.addView(createColoredBar(true, 0, Dimens.gapSmall));
      layout.addView(codeInput);
      layout.addView(createColoredBar(true, 0, Dimens.gapSmall));
      layout.addView(alignViews(Dimens.Alignment.ALIGN_RIGHT, true, 0, resendView));
      layout.addView(createColoredBar(true, 0, Dimens.padding * 3));
      layout.addView(submitButton);
    }
    return layout;
  }
}
