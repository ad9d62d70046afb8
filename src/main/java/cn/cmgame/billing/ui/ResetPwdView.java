/*
 * Shows a reset form for the account named by userInfo's "accountname" and "accounttype", and
 * requests a verification code as soon as it is constructed. init chooses SMS for type "3" or
 * email for "2". The fetch methods first obtain a client voucher into the shared token field and
 * then send the code. Submitting verifies the code with that token and then sets the password with
 * the same token. After success, if a StartView was supplied, the view logs in with the new
 * password, may offer phone binding, and refreshes StartView; otherwise it returns to
 * LoginAccountView. Send failures are passed to the shared countDown.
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
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

public class ResetPwdView extends BaseView {
	private static final String TAG = ResetPwdView.class.getSimpleName();

	/**
	 * Only the "accountname" and "accounttype" keys are read: the name is the code target and
	 * login name, and the type selects SMS or email.
	 */
	private XmlNode userInfo;
	private CountdownTimer countDown;
	/**
	 * May be null. Null selects the return-to-LoginAccountView path after a reset; otherwise
	 * StartView is refreshed at the end of the login or binding steps.
	 */
	private StartView startView;
	/**
	 * Overwritten each time a code is requested, so submitNewPassword always uses the voucher from
	 * the most recent request.
	 */
	private String token;

	public ResetPwdView(Context context, XmlNode userInfo, StartView startView) {
		super(context);
		this.userInfo = userInfo;
		this.startView = startView;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// init runs before onOrientationChanged, so the first code request starts from the
		// constructor itself.
		init();
		onOrientationChanged();
	}
	
	/**
	 * token is a shared field that verifyCode and setPassword read later, so it must hold the
	 * voucher the code was requested with. With no cached voucher, one is fetched first. If that
	 * fetch fails, the countdown is reset and the user gets a toast.
	 */
	private void fetchEmailCode(final String email){
		token = LoginManager.getClientVoucher();
		if (token != null) {
			sendEmailCode(email, token);
		} else {
			LoginManager.getInstance().fetchClientVoucher(new ResultCallback2() {

				@Override
				public void onFailure(String errorMsg) {
					countDown.onError("", errorMsg);
				}

				@Override
				public void onSuccess(String voucher) {
					token = voucher;
					sendEmailCode(email, token);
				}
			});
		}
	}
	
	/**
	 * Same voucher logic as fetchEmailCode but sends by SMS. A failed voucher fetch passes an
	 * empty error code to countDown.onError.
	 */
	private void fetchSmsCode(final String phoneNumber){
		token = LoginManager.getClientVoucher();
		if (token != null) {
			sendSmsCode(phoneNumber, token);
		} else {
			LoginManager.getInstance().fetchClientVoucher(new ResultCallback2() {

				@Override
				public void onFailure(String errorMsg) {
					countDown.onError("", errorMsg);
				}

				@Override
				public void onSuccess(String voucher) {
					token = voucher;
					sendSmsCode(phoneNumber, token);
				}
			});
		}
	}

	/**
	 * Chain: verifyCode, then setPassword, both with token. When startView is set, this is
	 * followed by a login with the new password. The progress dialog is dismissed at each end
	 * point.
	 */
	private void submitNewPassword(final String loginName, String loginType, String authcode, final String password) {
		showProgressDialog("正在处理...", false);
		AccountApi.verifyCode(loginName, loginType, authcode, token, new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				AccountApi.setPassword(password, token, new ResultCallback() {
					@Override
					public void onSuccess(Object obj) {
						dismissProgressDialog();
						// Clears the stored password, which would no longer match the new one.
						LoginManager.getInstance().clearSavedPassword();

						if (startView != null) {
							Utils.showToastString(mContext, "重置密码成功");
							showProgressDialog("正在为您登录...", false);
							// Logs in with the new password so the user does not have to re-enter
							// it.
							LoginManager.getInstance().loginByAccount(loginName, password, new ResultCallback() {
								@Override
								public void onSuccess(Object obj) {
									dismissProgressDialog();
									// On login success, auto-login is turned off before the
									// phone-binding check.
									LoginManager.getInstance().setAutoLoginEnabled(false);
									checkPhoneBinding();
								}

								@Override
								public void onFailure(String errorCode, String errorMsg) {
									dismissProgressDialog();
									// A failed login shows no toast; it only refreshes StartView.
									if (startView != null) {
										startView.refresh();
									}
								}
							});
						} else {
							Utils.showToastString(mContext, "重置密码成功");
							// With no StartView, the view returns to LoginAccountView with an
							// empty argument.
							parent.backTo(LoginAccountView.class.getName(), "");
						}
					}

					@Override
					public void onFailure(String errorCode, String errorMsg) {
						dismissProgressDialog();
						// Only "-2" shows the server's message; every other code gets the generic
						// failure toast.
						if("-2".equals(errorCode)) {
							Utils.showToastString(mContext, errorMsg);
						} else {
							Utils.showToastString(mContext, "设置密码失败");
						}
					}
				});
			}

			@Override
			public void onFailure(String errorCode, String errorMsg) {
				dismissProgressDialog();
				// "1006" and "-1" both show the wrong-code toast, "-2" shows the server text, and
				// anything else shows the generic failure toast. For example, errorCode "1006"
				// shows the wrong-code toast and leaves the form open for another try.
				if ("1006".equals(errorCode)){
					Utils.showToastString(mContext, "验证码错误，请重新输入验证码");
				} else if("-1".equals(errorCode)) {
					Utils.showToastString(mContext, "验证码错误，请重新输入验证码");
				} else if("-2".equals(errorCode)) {
					Utils.showToastString(mContext,errorMsg);
				} else {
					Utils.showToastString(mContext, "设置密码失败");
				}
			}
		});
	}

	private LinearLayout createForm() {
		// Centered in landscape, left-aligned in portrait.
		LinearLayout layout = createLinearContainer(true, true, landscape ? Gravity.CENTER : Gravity.LEFT, Dimens.SPACING_LARGE);

		final TextView name = createLabel(Utils.formatPlaceholders("账号：　{0}", new String[]{userInfo.get("accountname")}), Color.BLACK, Dimens.TEXT_SIZE);
		final TextView vpwdLabel = createLabel("验证码", Color.BLACK, Dimens.TEXT_SIZE);
		final EditText vpwd = createEditText("请输入收到的验证码", landscape ? .5f : 1);

		final TextView getCodeButton = createUnderlinedLink("获取验证码", Dimens.LINK_COLOR, Dimens.TEXT_SIZE, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts the countdown, then init sends a new code through the same type
				// dispatch, which also replaces token.
				countDown.start();
				init();
			}
		});
		// Each createForm call creates and starts a new timer bound to the link, matching the
		// request init sent during construction.
		countDown = new CountdownTimer(mContext, getCodeButton, null);
		countDown.start();

		final TextView pwdLabel = createLabel("新密码", Color.BLACK, Dimens.TEXT_SIZE);
		final EditText pwd = createEditText("请输入6-18位数字或字母", landscape ? .5f : 1, 1);
		final CheckBox showPassword = createCheckBox("显示密码", Color.GRAY, Dimens.TEXT_SIZE);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setChecked(isChecked);
				if (isChecked) {
					pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		final Button ok = createSelectableButton("确定", true, landscape ? .5f : 1, Dimens.BUTTON_TEXT_SIZE, new OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = pwd.getText().toString();
				String authcode = vpwd.getText().toString();
				// Same order as the confirm checks above: a missing code is reported first, then
				// an invalid password.
				if (TextUtils.isEmpty(authcode)) {
					Utils.showToastString(mContext, "请输入验证码");
				} else if (!AccountApi.isValidPassword(password)) {
					Utils.showToastString(mContext, "密码必须由6-18位数字或字母构成");
				} else {
					// accountname becomes the login name and accounttype the login type sent to
					// verifyCode.
					submitNewPassword(userInfo.get("accountname"), userInfo.get("accounttype"), authcode, password);
				}
			}
		});

		// In landscape, label and field pairs sit in centered horizontal rows. The link, checkbox
		// and button rows are pushed right by a leftMargin of 2 × SPACING_LARGE, and the link and
		// checkbox rows are also set to half of SCREEN_WIDTH.
		if (landscape) {
			layout.setPadding(Dimens.SPACING_LARGE, Dimens.SPACING_MEDIUM, Dimens.SPACING_LARGE, Dimens.SPACING_MEDIUM);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Half the screen width; for example, a SCREEN_WIDTH of 1280 gives a label 640 wide,
			// with a right margin of 2 × SPACING_LARGE.
			params.width = (int) (0.5 * Dimens.SCREEN_WIDTH);
			params.rightMargin = 2 * Dimens.SPACING_LARGE;
			
			name.setLayoutParams(params);
			
			layout.addView(name);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			
			layout.addView(alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.SPACING_LARGE, 
					vpwdLabel, vpwd));
			
			LinearLayout captchaLayout = alignViews(Dimens.Alignment.ALIGN_RIGHT, true, 0, getCodeButton);
			((LinearLayout.LayoutParams)captchaLayout.getLayoutParams()).width = (int) (0.5 * Dimens.SCREEN_WIDTH);
			((LinearLayout.LayoutParams)captchaLayout.getLayoutParams()).leftMargin = 2 * Dimens.SPACING_LARGE;
			layout.addView(captchaLayout);
			
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			layout.addView(alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.SPACING_LARGE, 
					pwdLabel, pwd));
			
			LinearLayout pwdLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, showPassword);
			((LinearLayout.LayoutParams)pwdLayout.getLayoutParams()).width = (int) (0.5 * Dimens.SCREEN_WIDTH);
			((LinearLayout.LayoutParams)pwdLayout.getLayoutParams()).leftMargin = 2 * Dimens.SPACING_LARGE;
			layout.addView(pwdLayout);
			
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			
			LinearLayout okLayout = alignViews(Dimens.Alignment.ALIGN_CENTER, true, 0, ok);
			((LinearLayout.LayoutParams)okLayout.getLayoutParams()).leftMargin = 2 * Dimens.SPACING_LARGE;
			layout.addView(okLayout);
		} else {
			// In portrait, a plain vertical stack: the code link sits right-aligned in its own row
			// under the code field, and a 3 × SPACING_LARGE gap separates the checkbox from the
			// confirm button.
			layout.addView(name);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_LARGE));
			layout.addView(vpwdLabel);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			layout.addView(vpwd);
			layout.addView(alignViews(Dimens.Alignment.ALIGN_RIGHT, true, 0, getCodeButton));
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_LARGE));
			layout.addView(pwdLabel);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			layout.addView(pwd);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			layout.addView(showPassword);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_LARGE * 3));
			layout.addView(ok);
		}

		return layout;
	}
	
	/**
	 * The dialog appears only when a secondary user exists and its "tel" is empty. Otherwise
	 * StartView is refreshed if present; with no user and no StartView, nothing happens.
	 */
	private void checkPhoneBinding(){
		final XmlNode user = LoginManager.getInstance().getSecondaryUser();
		if(user!=null&&TextUtils.isEmpty(user.get("tel"))){
			showBindPhoneDialog(user);
		}else if (startView != null) {
			startView.refresh();
		}
	}

	private void init() {
		String accountType = userInfo.get("accounttype");
		// Any other account type sends no request and leaves token unchanged.
		if ("3".equals(accountType)) { // 手机注册用户
			fetchSmsCode(userInfo.get("accountname"));
		} else if ("2".equals(accountType)) { // 邮件注册用户
			fetchEmailCode(userInfo.get("accountname"));
		}
	}
	
	private void sendSmsCode(final String phoneNumber, String token) {
		// Success only shows a toast; any failure is handed to countDown.onError with the server's
		// code and message.
		AccountApi.requestSmsCode(phoneNumber, token, "", new ResultCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				Utils.showToastString(mContext, "已通过短信下发验证码至账号绑定的手机上，请注意查收。");
			}
			
			@Override
			public void onFailure(String errorCode, String errorMsg) {
				countDown.onError(errorCode, errorMsg);
			}
		});
	}

	private void sendEmailCode(final String email, String token) {
		// Same as sendSmsCode but through the email endpoint.
		AccountApi.requestEmailCode(email, token, "", new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				Utils.showToastString(mContext, "已通过邮件下发验证码至账号绑定的邮箱上，请注意查收。");

			}

			@Override
			public void onFailure(String errorCode, String errorMsg) {
				countDown.onError(errorCode, errorMsg);
			}
		});
	}
	
	/**
	 * Cancel dismisses the dialog and refreshes StartView. Confirm dismisses the dialog and opens
	 * BindView for this user, passing startView along.
	 */
	private void showBindPhoneDialog(final XmlNode user){
		
		final LinearLayout layout = createLinearContainer(true, false, Gravity.CENTER, Dimens.SPACING_XLARGE);
		layout.setBackgroundColor(Color.WHITE);
		final TextView info = createLabel("为了更好的游戏体验，请先绑定手机号码。", Color.DKGRAY, Dimens.TEXT_SIZE);
		layout.addView(info);
		
		createTwoButtonDialog("", "取消", "确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				if(startView != null){
					startView.refresh();
				}
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				// The same startView is passed on, so the binding view can continue the flow.
				parent.showView(new BindView(mContext, "3", user, startView));
			}
		}, layout).show();
	}

	@Override
	public void onLayout() {
		addView(createLogoTitleBar());
		addView(createUserTitleBar("重置密码"));
		addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.SPACING_LARGE));
		addView(createForm());

	}

	@Override
	public void onLandscapeLayout() {
		// Landscape uses one default title bar and a SPACING_SMALL divider, where portrait uses
		// two bars and a SPACING_LARGE divider.
		addView(createDefaultTitleBar("重置密码"));
		addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.SPACING_SMALL));
		addView(createForm());
	}
}
