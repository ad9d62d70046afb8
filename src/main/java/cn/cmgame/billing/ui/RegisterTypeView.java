/*
 * Offers registration choices: quick registration with the phone number saved by LoginManager, or
 * moving to phone or email registration screens. The quick path gets a client voucher, cached or
 * fetched, and asks the server about the saved number. Code "1010" runs LoginManager.loginFlow and
 * then opens phone registration at password setup; any other outcome offers login with the number.
 * phone is read once in the constructor through init.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.StringCallback;
import cn.cmgame.sdk.util.Utils;

public class RegisterTypeView extends BaseView {
  /**
   * phone is the saved phone number, used for the status check and to prefill password login;
   * token is the client voucher.
   */
  private String phone, token;
  private StartView startView;

  public RegisterTypeView(Context context, StartView startView) {
    super(context);
    this.startView = startView;
    setOrientation(LinearLayout.VERTICAL);
    setBackgroundColor(Color.WHITE);
    setGravity(Gravity.CENTER_HORIZONTAL);
    init();
    onOrientationChanged();
  }

  /**
   * A successful response, like every failure code but "1010", means an existing account. "1010"
   * runs loginFlow and then opens RegisterTelView at password setup, skipping the SMS step.
   */
  private void verifyAccount() {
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
          showProgressDialog("正在为您注册...", false);
          LoginManager.getInstance().loginFlow(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
              dismissProgressDialog();
              parent.showView(new RegisterTelView(mContext, true, startView));
            }

            @Override
            public void onFailure(String code, String message) {
              // A loginFlow failure dismisses the progress dialog and shows a failure toast.
              dismissProgressDialog();
              Utils.showToastString(mContext, "注册失败");
            }
          });
        } else {
          showRegisteredDialog();
        }
      }
    });
  }

  /**
   * Unlike the dialog in RegisterTelView, the second button leaves this screen for phone
   * registration at the phone step instead of clearing a field.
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
        parent.showView(new RegisterTelView(mContext, false, startView));
      }
    }, content).show();
  }

  /**
   * A non-empty cached voucher is used directly; otherwise one is fetched, and a fetch failure
   * only shows its message without checking the account.
   */
  private void fetchTokenAndVerify() {
    token = LoginManager.getClientVoucher();
    if (!TextUtils.isEmpty(token)) {
      verifyAccount();
    } else {
      LoginManager.getInstance().fetchClientVoucher(new StringCallback() {
        @Override
        public void onFailure(String message) {
          Utils.showToastString(mContext, message);
        }

        @Override
        public void onSuccess(String newToken) {
          token = newToken;
          verifyAccount();
        }
      });
    }
  }

  /**
   * The main button's wrapper has weight 1, so it takes the spare height and centers the button.
   * The link area has weight 0 and a bottom margin of one padding. Its buttons are 0.4 wide in
   * landscape and 0.5 in portrait.
   */
  private LinearLayout buildRegisterOptions() {
    LinearLayout layout = createLinearContainer(true, true, Gravity.CENTER, Dimens.padding);
    layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    Button localPhoneButton = createSelectableButton("使用本机号码快速注册", true, landscape ? 0.5f : 1.0f, Dimens.textSizeLarge, new OnClickListener() {
      @Override
      public void onClick(View v) {
        fetchTokenAndVerify();
      }
    });
    LinearLayout buttonWrapper = createLinearContainer(true, true, Gravity.CENTER, 0);
    buttonWrapper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    buttonWrapper.addView(localPhoneButton);
    layout.addView(buttonWrapper);
    LinearLayout linkLayout = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
    LayoutParams linkParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
    linkParams.bottomMargin = Dimens.padding;
    linkLayout.setLayoutParams(linkParams);
    linkLayout.addView(createLabel("使用其他方式注册", Color.GRAY, Dimens.textSizeMedium));
    linkLayout.addView(createColoredBar(true, 0, Dimens.padding));
    linkLayout.addView(createStyledButton("使用其他手机号注册", landscape ? 0.4f : 0.5f, new OnClickListener() {
      @Override
      public void onClick(View v) {
        parent.showView(new RegisterTelView(mContext, false, startView));
      }
    }));
    linkLayout.addView(createColoredBar(true, 0, Dimens.padding));
    linkLayout.addView(createStyledButton("使用邮箱注册", landscape ? 0.4f : 0.5f, new OnClickListener() {
      @Override
      public void onClick(View v) {
        parent.showView(new RegisterEmailView(mContext, startView));
      }
    }));
    layout.addView(linkLayout);
    return layout;
  }

  /**
   * Runs in the constructor, so a number saved after this view is built is not picked up.
   */
  private void init() {
    phone = LoginManager.getInstance().getSavedPhoneNumber();
  }

  @Override
  public void onLayout() {
    addView(createLogoTitleBar());
    addView(createUserTitleBar("和游戏账号注册"));
    addView(createColoredBar(true, Dimens.barColor, Dimens.padding));
    addView(buildRegisterOptions());
  }

  /**
   * Replaces the logo and user title bars with one default title bar and a thinner spacer; the
   * options body is the same as in portrait.
   */
  @Override
  public void onLandscapeLayout() {
    addView(createDefaultTitleBar("和游戏账号注册"));
    addView(createColoredBar(true, Dimens.barColor, Dimens.gapSmall));
    addView(buildRegisterOptions());
  }
}
