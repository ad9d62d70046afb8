/*
 * Builds the password login screen for a game account. It shows account and password fields,
 * remember-password and auto-login checkboxes, and links that open the SMS-code login, password
 * recovery, registration and help views through parent.showView. The constructor stores the start
 * view, callback and flags, then calls onOrientationChanged. Both onLayout and onLandscapeLayout
 * append createFormLayout, which prefills the fields from LoginManager. The login button checks
 * the input and calls login. On success login saves the credentials and checkbox choices, then
 * hands the result to loginCallback or refreshes or closes the start flow; on failure
 * handleLoginError picks the toast.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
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
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

public class LoginAccountView extends BaseView {
	public final static String TAG = "LoginAccount";
	private CheckBox rememberPwdBox;
	private CheckBox autoLoginBox;
	/**
	 * When true, createFormLayout blanks both fields and unchecks auto-login after all prefilling,
	 * so the saved account is hidden. LoginAutoView passes true from its switch-account link.
	 */
	private boolean clearFields;
	/**
	 * Screen that is refreshed after a successful login or a binding prompt. If it is null and no
	 * callback is set, a bound account closes the parent container instead.
	 */
	private StartView startView;
	/**
	 * When set, a successful login pops this view and reports to it instead of refreshing the
	 * start view.
	 */
	private ResultCallback loginCallback;
	/**
	 * Only matters with a loginCallback. True reports success with a null result and never
	 * forwards errors; false passes the server result on success and forwards errors as well.
	 */
	private boolean directCallback;

	public LoginAccountView(Context context, StartView startView) {
		this(context, startView, null, false, false);
	}

	public LoginAccountView(Context context, boolean clearFields) {
		this(context, null, null, clearFields, false);
	}

	public LoginAccountView(Context context, StartView startView, boolean clearFields) {
		this(context, startView, null, clearFields, false);
	}

	public LoginAccountView(Context context, ResultCallback loginCallback, boolean directCallback) {
		this(context, null, loginCallback, false, directCallback);
	}

	public LoginAccountView(Context context, ResultCallback loginCallback) {
		this(context, null, loginCallback, false, false);
	}

	/**
	 * Every other constructor delegates here and passes null or false for what it omits. The
	 * fields are assigned before onOrientationChanged runs, so any layout it triggers sees
	 * clearFields, and listeners can capture startView and loginCallback.
	 */
	public LoginAccountView(final Context context, final StartView startView, final ResultCallback loginCallback,
			final boolean clearFields, final boolean directCallback) {
		super(context);
		this.startView = startView;
		this.loginCallback = loginCallback;
		this.clearFields = clearFields;
		this.directCallback = directCallback;

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		onOrientationChanged();
	}

	@Override
	public void onLayout() {
		addView(createLogoTitleBar());

		addView(createUserTitleBar("和游戏账号登录"));
		addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.PADDING_NORMAL));

		addView(createFormLayout());
	}

	@Override
	public void onLandscapeLayout() {
		addView(createDefaultTitleBar("和游戏账号登录"));
		addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.SPACING_SMALL));

		addView(createFormLayout());
	}

	private LinearLayout createFormLayout() {
		// Landscape centers the form horizontally and portrait left-aligns it; both fill the
		// parent so the weighted bottom panel can take the spare height.
		LinearLayout ret = createLinearContainer(true, true, landscape ? Gravity.CENTER : Gravity.LEFT,
				Dimens.PADDING_NORMAL);
		ret.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		TextView userLabel = createLabel("账号", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		final EditText userField = createEditText("请输入手机/邮箱/个性账号", landscape ? 0.5f : 1f);

		TextView passwordLabel = createLabel("密码", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		final EditText passwordField = createEditText("请输入密码", landscape ? 0.5f : 1f, 1);

		String userName = LoginManager.getInstance().getUserName();
		String password = LoginManager.getInstance().getSavedPassword();
		// The auto-login index is stored as a string. Only a value that Boolean.valueOf reads as
		// true, such as "true", checks the auto-login box further down.
		String lastPeriod = LoginManager.getInstance().getAutoLoginIndex();

		rememberPwdBox = createCheckBox("记住密码", Color.GRAY, Dimens.TEXT_SIZE_SMALL);
		// Unchecking remember-password also unchecks auto-login. Together with the auto-login
		// listener, this keeps auto-login from staying on without remember-password.
		rememberPwdBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (!checked) {
					autoLoginBox.setChecked(checked);
				}
			}
		});

		TextView forgetLink = createUnderlinedLink("找回密码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_SMALL,
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes whatever is currently typed in the account field, so the recovery view
				// starts from it; startView is passed on so that view can return to the same
				// screen.
				parent.showView(new RetrivePwdView(mContext, userField.getText().toString(), startView));
			}
		});

		autoLoginBox = createCheckBox("自动登录", Color.GRAY, Dimens.TEXT_SIZE_SMALL);
		// Checking auto-login forces remember-password on, the other half of the coupling above.
		autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (checked) {
					rememberPwdBox.setChecked(checked);
				}
			}
		});

		TextView smsLink = createUnderlinedLink("使用短信验证码登录", Color.GRAY, Dimens.TEXT_SIZE_SMALL,
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				parent.showView(new LoginSmscodeView(mContext, startView, loginCallback));
			}
		});

		rememberPwdBox = createCheckBox("记住密码", Color.GRAY, Dimens.TEXT_SIZE_SMALL);
		rememberPwdBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (!checked) {
					autoLoginBox.setChecked(checked);
				}
			}
		});
		// Remember-password starts checked even when no password is saved, so a first login saves
		// the password unless the user unchecks it.
		rememberPwdBox.setChecked(true);

		if (!TextUtils.isEmpty(userName))
			userField.setText(userName);

		if (!TextUtils.isEmpty(password)) {
			rememberPwdBox.setChecked(true);
			passwordField.setText(password);
		}

		// Runs after the password prefill. A stored true checks auto-login, and through its
		// listener also remember-password. It then writes the saved name and password again, even
		// when they are empty.
		if (!TextUtils.isEmpty(lastPeriod) && Boolean.valueOf(lastPeriod)) {
			autoLoginBox.setChecked(true);
			userField.setText(userName);
			passwordField.setText(password);
		}

		// Applied last, so it overrides every prefill above; remember-password keeps whatever
		// checked state it already has.
		if (clearFields) {
			userField.setText("");
			passwordField.setText("");
			autoLoginBox.setChecked(false);
		}

		Button loginButton = createSelectableButton("登录", true, landscape ? 0.5f : 1f, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A blank account shows its toast and returns before the password is checked, so
				// each press shows at most one prompt. login runs only when both values are
				// non-empty.
				final String userName = userField.getText().toString();
				final String password = passwordField.getText().toString();

				if (TextUtils.isEmpty(userName)) {
					Utils.showToastString(mContext, "请输入账号名称");
					return;
				}

				if (TextUtils.isEmpty(password)) {
					Utils.showToastString(mContext, "请输入密码");
					return;
				}

				login(userName, password);
			}
		});

		Button signupButton = createStyledButton("注册", landscape ? 0.2f : 0.4f, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a China Mobile SIM, or with one but no saved phone number, registration
				// starts at RegisterTelView; only a China Mobile SIM with a saved number goes to
				// RegisterTypeView.
				if (!Utils.isChinaMobileSim(mContext)) {
					parent.showView(new RegisterTelView(mContext, false, startView));
				} else {
					if (TextUtils.isEmpty(LoginManager.getInstance().getSavedPhoneNumber()))
						parent.showView(new RegisterTelView(mContext, false, startView));
					else
						parent.showView(new RegisterTypeView(mContext, startView));
				}
			}
		});

		TextView aboutLink = createUnderlinedLink("关于我的和游戏", Color.GRAY, Dimens.TEXT_SIZE_SMALL,
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				parent.showView(new HelpView(mContext));
			}
		});

		// Portrait stacks the label and field pairs with spacer bars, then two rows that each pair
		// a checkbox with a link, then the sign-up and about panel at the bottom.
		if (!landscape) {
			ret.addView(userLabel);
			ret.addView(createColoredBar(true, 0, Dimens.SPACING_SMALL));
			ret.addView(userField);

			ret.addView(createColoredBar(true, 0, Dimens.PADDING_NORMAL));
			ret.addView(passwordLabel);
			ret.addView(createColoredBar(true, 0, Dimens.SPACING_SMALL));
			ret.addView(passwordField);

			ret.addView(createColoredBar(true, 0, Dimens.PADDING_NORMAL));
			ret.addView(loginButton);

			ret.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, rememberPwdBox, forgetLink));
			ret.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, autoLoginBox, smsLink));

			LinearLayout buttonPanel = createLinearContainer(true, true,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
			// Weight 1 lets this panel take the leftover height, and its BOTTOM gravity pins the
			// sign-up button and the about link to the bottom edge.
			buttonPanel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			buttonPanel.addView(signupButton);
			buttonPanel.addView(createColoredBar(true, 0, Dimens.PADDING_NORMAL));
			buttonPanel.addView(aboutLink);

			ret.addView(buttonPanel);
		} else {
			// Landscape places each label beside its field and shrinks the vertical padding to fit
			// the shorter screen.
			ret.setPadding(Dimens.PADDING_NORMAL, Dimens.PADDING_SMALL, Dimens.PADDING_NORMAL, Dimens.PADDING_SMALL);
			ret.addView(alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.MARGIN_NORMAL, userLabel, userField));
			ret.addView(createColoredBar(true, 0, Dimens.SPACING_SMALL));
			ret.addView(alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.MARGIN_NORMAL, passwordLabel,
					passwordField));
			ret.addView(createColoredBar(true, 0, Dimens.SPACING_SMALL));

			((LayoutParams) loginButton.getLayoutParams()).leftMargin = Dimens.PADDING_NORMAL * 2;
			ret.addView(loginButton);
			ret.addView(createColoredBar(true, 0, Dimens.SPACING_SMALL));

			// The casts below require alignViews to return a container carrying
			// LinearLayout.LayoutParams. Each checkbox row is set to half the screen width (for
			// example 1280 px gives 640) and pulled up by PADDING_NORMAL with a negative top
			// margin.
			LinearLayout fieldPasswordPanel = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, rememberPwdBox,
					forgetLink);
			((LayoutParams) fieldPasswordPanel.getLayoutParams()).width = (int) (Dimens.SCREEN_WIDTH * 0.5);
			((LayoutParams) fieldPasswordPanel.getLayoutParams()).leftMargin = Dimens.MARGIN_NORMAL;
			((LayoutParams) fieldPasswordPanel.getLayoutParams()).topMargin = -Dimens.PADDING_NORMAL;
			ret.addView(fieldPasswordPanel);

			LinearLayout autoSMSPanel = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, autoLoginBox, smsLink);
			((LayoutParams) autoSMSPanel.getLayoutParams()).width = (int) (Dimens.SCREEN_WIDTH * 0.5);
			((LayoutParams) autoSMSPanel.getLayoutParams()).leftMargin = Dimens.MARGIN_NORMAL;
			((LayoutParams) autoSMSPanel.getLayoutParams()).topMargin = -Dimens.PADDING_NORMAL;
			ret.addView(autoSMSPanel);

			LinearLayout buttonPanel = createLinearContainer(true, true,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
			buttonPanel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			// Sign-up gets tighter vertical padding here so it sits level with the about link in
			// the half-width row.
			signupButton.setPadding(Dimens.PADDING_SMALL, Dimens.SPACING_SMALL, Dimens.PADDING_SMALL,
					Dimens.SPACING_SMALL);
			LinearLayout signupAboutPanel = alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.PADDING_NORMAL,
					signupButton, aboutLink);
			((LayoutParams) signupAboutPanel.getLayoutParams()).width = (int) (Dimens.SCREEN_WIDTH * 0.5);
			buttonPanel.addView(signupAboutPanel);
			ret.addView(buttonPanel);
		}

		return ret;
	}

	/**
	 * The progress dialog stays up until either callback runs, and both callbacks dismiss it
	 * first.
	 */
	private void login(final String userName, final String password) {
		showProgressDialog("正在为您登录...", false);
		LoginManager.getInstance().loginByAccount(userName, password, new ResultCallback() {
			@Override
			public void onSuccess(Object t) {
				dismissProgressDialog();

				// 如果使用密码登录成功后，不在使用库自启动时自动登录了。
				LoginManager.getInstance().setAutoLoginEnabled(false);

				// The username is always saved. The password and the auto-login flag are then
				// saved or cleared to match the checkbox states at the moment the server answers.
				LoginManager.getInstance().saveUsername(userName);

				if (rememberPwdBox != null && rememberPwdBox.isChecked())
					LoginManager.getInstance().savePassword(password);
				else
					LoginManager.getInstance().clearSavedPassword();

				if (autoLoginBox != null && autoLoginBox.isChecked())
					LoginManager.getInstance().saveAutoLoginIndex(String.valueOf(true));
				else
					LoginManager.getInstance().clearAutoLoginIndex();

				// Three exits. With directCallback and a callback, it pops back and reports null.
				// With only a callback, it pops back and reports the server result. With no
				// callback, it decides between a binding prompt, a refresh and closing.
				if (directCallback && loginCallback != null) {
					goBack();
					loginCallback.onSuccess(null);
				} else {
					if (loginCallback != null) {
						goBack();
						loginCallback.onSuccess(t);
						return;
					}

					// 如果没有绑定手机号提示绑定，并刷新游戏主页面数据
					String tel = ((XmlNode) t).get("tel");
					// Here t is cast to XmlNode, so when no callback is set the success result
					// must be an XmlNode. An empty or absent tel entry leads to the binding
					// prompt.
					if (TextUtils.isEmpty(tel)) {
						// 绑定手机后刷新数据
						showBindPhoneDialog((XmlNode) t);
					} else {
						// 刷新用户数据
						if (startView != null)
							startView.refresh();
						else {
							// With no start view to refresh, the view pops itself and closes the
							// parent container.
							goBack();
							parent.dismiss();
						}
					}
				}
			}

			@Override
			public void onError(String code, String body) {
				// The toast is always shown first. The error then reaches the callback only in
				// non-direct mode, so a direct caller learns of nothing but success.
				dismissProgressDialog();
				handleLoginError(code, body);
				if (!directCallback && loginCallback != null) {
					loginCallback.onError(code, body);
				}
			}
		});
	}

	/**
	 * Three specific codes give the wrong-account-or-password toast. "-2" shows the server body
	 * text as it is. 601210003 and any other code give the generic failure toast, except that an
	 * unlisted code shows nothing when there is a current charge item and LoginManager reports the
	 * login expired for it.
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

	/**
	 * The message label is wrapped in a container that becomes the dialog's content.
	 */
	private void showBindPhoneDialog(final XmlNode user) {
		LinearLayout ret = createLinearContainer(true, false, Gravity.CENTER, Dimens.MARGIN_NORMAL);
		ret.addView(createLabel("为了更好的游戏体验，请先绑定手机号码。", Color.DKGRAY, Dimens.TEXT_SIZE_LARGE));

		// Without a start view, the dialog is skipped and the parent container closes, so the
		// account stays unbound.
		Utils.log(TAG, "mStartView:" + startView);
		if (startView == null)
			parent.dismiss();
		else
			createTwoButtonDialog("", "取消", "确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel only refreshes the start view and does not check binding again.
					dismissDialog();

					// 这里不做手机绑定判断
					startView.refresh();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();

					// Confirm opens BindView with the logged-in user node and the same start view,
					// so binding can return to and refresh it.
					parent.showView(new BindView(mContext, "3", user, startView));
				}
			}, ret).show();
	}
}
