/*
 * Shows a password-reset form for the account in userInfo and resets the password in two server
 * steps. Tapping the code link starts a countdown on that link and requests an SMS code for
 * userInfo's "tel". Confirming checks the input locally. resetPassword then logs in with the
 * dynamic code and, if that returns a non-null result, sets the new password using the identity
 * fields held in userInfo. On success the optional ResultCallback2 is notified and the view goes
 * back. Both layout callbacks end in createForm, which reads the inherited landscape flag.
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

public class ResetPwd4BillingView extends BaseView {
	private static final String TAG = ResetPwd4BillingView.class.getSimpleName();

	/**
	 * Account record read by key: "name" for display, "tel" as login name and code target, and
	 * "uid", "ub", "identityid" for the password call; the anonymous callbacks read it after the
	 * network calls return.
	 */
	private XmlNode userInfo;
	/**
	 * Replaced with a new timer on every code request; nothing else in this view reads it.
	 */
	private CountdownTimer countDown;
	/**
	 * Kept as a field so the link's own click listener can hand this same view to the countdown.
	 */
	private TextView getCodeButton;
	/**
	 * May be null; it is notified only after the password is set successfully.
	 */
	private ResultCallback2 callback;

	public ResetPwd4BillingView(Context context, XmlNode userInfo) {
		// With no callback, a successful reset only shows a toast and goes back.
		this(context, userInfo, null);
	}

	public ResetPwd4BillingView(Context context, XmlNode userInfo, final ResultCallback2 callback) {
		super(context);
		this.userInfo = userInfo;
		this.callback = callback;

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Runs after userInfo and callback are assigned, so anything it triggers already sees
		// both.
		onOrientationChanged();
	}

	private void sendCode(String loginName) {
		showProgressDialog("正在处理...", false);
		// Uses the cached client voucher and an empty third argument; either result dismisses the
		// progress dialog and shows a toast.
		AccountApi.requestSmsCode(loginName, LoginManager.getClientVoucher(), "", new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				dismissProgressDialog();
				Utils.showToastString(mContext, "验证码已经发送，请注意查收。");
			}

			@Override
			public void onFailure(String errorCode, String errorMsg) {
				dismissProgressDialog();
				Utils.showToastString(mContext, "验证码获取失败，请重新获取！");
			}
		});
	}

	/**
	 * Called with userInfo's "tel" as loginName; the progress dialog stays up across both chained
	 * calls and is dismissed on every terminal branch.
	 */
	private void resetPassword(final String loginName, String authcode, final String password) {
		showProgressDialog("正在处理...", false);
		LoginManager.getInstance().loginByDynamicCode(loginName, authcode, LoginManager.getClientVoucher(), new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				// A successful login that delivers a null payload is still treated as a failed
				// reset.
				if (obj == null) {
					dismissProgressDialog();
					Utils.showToastString(mContext, "找回密码失败！");
				} else {
					final String uid = userInfo.get("uid");
					final String ub = userInfo.get("ub");
					final String identityId = userInfo.get("identityid");
					final String tel = userInfo.get("tel");
					final String name = userInfo.get("name");
					// The identity values come from userInfo, not from the login result; the
					// argument order is uid, ub, tel, new password, identityid.
					AccountApi.setPassword(uid, ub, tel, password, identityId, new ResultCallback() {
						@Override
						public void onSuccess(Object obj) {
							dismissProgressDialog();
							Utils.showToastString(mContext, Utils.formatPlaceholders("亲爱的{0}，欢迎回来！", new String[]{name}));
							if(null != callback) {
								callback.onSuccess("Setting pwd ok...");
							}
							// The callback runs before goBack, so the caller learns of success
							// before this view leaves.
							goBack();
						}

						@Override
						public void onFailure(String errorCode, String errorMsg) {
							dismissProgressDialog();
							// The server's error text is shown unchanged.
							Utils.showToastString(mContext, errorMsg);
						}
					});
				}
			}

			@Override
			public void onFailure(String errorCode, String errorMsg) {
				dismissProgressDialog();
				Utils.showToastString(mContext, errorMsg);
			}});
	}

	private LinearLayout createForm() {
		LinearLayout layout = createLinearContainer(true, true, Gravity.CENTER, Dimens.SPACING_LARGE);

		final TextView name = createLabel("和游戏账号：" + userInfo.get("name"), Color.BLACK, Dimens.TEXT_SIZE);

		final TextView vpwdLabel = createLabel("验证码", Color.BLACK, Dimens.TEXT_SIZE);
		final EditText vpwd = createEditText("请输入验证码", landscape ? .5f : 1, 0);
		getCodeButton = createUnderlinedLink("获取验证码", Dimens.LINK_COLOR, Dimens.TEXT_SIZE, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The timer is bound to the link itself and started before the SMS request is
				// sent.
				countDown = new CountdownTimer(mContext, getCodeButton, null);
				countDown.start();
				sendCode(userInfo.get("tel"));
			}
		});
		((LinearLayout.LayoutParams)getCodeButton.getLayoutParams()).gravity = Gravity.RIGHT;

		final TextView pwdLabel = createLabel("新密码", Color.BLACK, Dimens.TEXT_SIZE);
		final EditText pwd = createEditText("请输入新密码", landscape ? .5f : 1, 1);
		final CheckBox showPassword = createCheckBox("显示密码", Color.GRAY, Dimens.TEXT_SIZE);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setChecked(isChecked);
				// When checked, HideReturnsTransformationMethod shows the password as plain text;
				// when unchecked, PasswordTransformationMethod masks it again.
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
				// Checks run in order and stop at the first failure. For example, an empty code
				// with a valid password shows only the enter-code toast, and no request is sent.
				if (TextUtils.isEmpty(authcode)) {
					Utils.showToastString(mContext, "请输入验证码");
				} else if (!AccountApi.isValidPassword(password)) {
					Utils.showToastString(mContext, "密码必须由6-18位数字或字母构成");
				} else {
					resetPassword(userInfo.get("tel"), authcode, password);
				}
			}
		});

		// Portrait stacks every control vertically, left-aligned, with small transparent spacers
		// between them; landscape places the code column and the password column side by side in
		// one row.
		if (!landscape) {
			layout.setGravity(Gravity.LEFT);
			layout.addView(name);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));

			layout.addView(vpwdLabel);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			layout.addView(vpwd);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			layout.addView(getCodeButton);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));

			layout.addView(pwdLabel);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			layout.addView(pwd);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
			layout.addView(showPassword);
			layout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_SMALL));
		} else {
			// Row order: spacer, code column, spacer, password column, then a wider XLARGE
			// trailing spacer.
			LinearLayout row1 = createLinearContainer(true, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, Dimens.SPACING_MEDIUM);
			LinearLayout col1 = alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.SPACING_SMALL, 
					vpwdLabel, vpwd, getCodeButton);
			row1.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_MEDIUM));
			row1.addView(col1);

			LinearLayout col2 = alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.SPACING_SMALL, 
					pwdLabel, pwd, showPassword);
			row1.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_MEDIUM));
			row1.addView(col2);

			row1.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.SPACING_XLARGE));
			layout.addView(row1);
		}

		// The confirm button is added in both orientations, below everything else.
		layout.addView(ok);
		return layout;
	}

	@Override
	public void onLayout() {
		// Portrait has a logo bar and a user title bar above the divider; landscape uses a single
		// default title bar instead.
		addView(createLogoTitleBar());
		addView(createUserTitleBar("重置密码"));
		addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.SPACING_LARGE));
		addView(createForm());
	}

	@Override
	public void onLandscapeLayout() {
		addView(createDefaultTitleBar("重置密码"));
		addView(createColoredBar(true, Dimens.DIVIDER_COLOR, Dimens.SPACING_LARGE));
		addView(createForm());
	}
}
