/*
 * Shows a form that binds a phone number or email address, taken from the Bundle, to a user. An
 * account type of "3" means phone, and any other type is treated as email by the form. Tapping the
 * link checks the account format, requests a code and starts a CountdownTimer on that link;
 * request failures are passed to the timer. Confirm sends the code to bindAccount. On success the
 * result goes to the StartView if one was given, else to the handler set by setHandler, else to
 * the success callback, and failing all of these the parent is dismissed.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.sdk.util.Utils;

public class SmsCodeCommitView extends BaseView {

	private String account;
	private String accountType;
	/**
	 * Taken from the "uid" and "ub" entries of the user node; both stay null when no node is
	 * given.
	 */
	private String userId, userBindId;
	 
	/**
	 * Replaced on every valid tap of the code link; the request callbacks report errors to
	 * whichever timer is current.
	 */
	private CountdownTimer countdownTask;
	private XmlNode userInfo;
	private Handler mHandler;
	/**
	 * Chooses what the handler receives on success: message 1006 when true, or the account result
	 * from notifyResult when false.
	 */
	private boolean closeOnSuccess;
	private String cachedUserId;

	public static final String BUNDLE_KEY_ACCOUNT = "account";
	public static final String BUNDLE_KEY_ACCOUNT_TYPE = "accounttype";

	private TextView codeButton;
	private StartView startView;
	private ResultCallback2 successCallback;
	

	public SmsCodeCommitView(Context context, Bundle data, XmlNode user, StartView startView, ResultCallback2 successCallback) {
		// data must be non-null, because the account and its type are read from it right away.
		super(context, data);

		
		this.startView = startView;
		this.userInfo = user;
		if(this.userInfo != null){
			this.userBindId= userInfo.get("ub");
			this.userId = userInfo.get("uid");
		}
		account = data.getString(BUNDLE_KEY_ACCOUNT);
		accountType = data.getString(BUNDLE_KEY_ACCOUNT_TYPE);
		this.successCallback = successCallback;

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);

		onOrientationChanged();
	}

	private void requestEmailCode(String email) {

		// The success result is ignored; the countdown keeps running, and only a failure is
		// reported to the timer.
		AccountApi.requestEmailCode(email, "", userBindId, new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				 
			}

			@Override
			public void onFailure(String errorCode, String errorMessage) {
				 
				countdownTask.onError(errorCode, errorMessage);
			}});
	}

	private void requestPhoneCode(final String phone) {
		// Prefers the bind id, then a cached client voucher, and otherwise fetches a voucher
		// asynchronously. sendBindCode always receives exactly one of cid or ub, with the other
		// one empty.
		cachedUserId = LoginManager.getClientVoucher();
		if(userBindId != null){
			sendBindCode(phone, "", userBindId);
		}else if(cachedUserId != null){
			sendBindCode(phone, cachedUserId, "");
		}else{
			LoginManager.getInstance().fetchClientVoucher(new ResultCallback2() {
				
				@Override
				public void onSuccess(String arg) {
					cachedUserId = arg;
					sendBindCode(phone, cachedUserId, "");
				}
				
				@Override
				public void onFailure(String error) {
					countdownTask.onError("", error);
				}
			});
		}
		 
	}

	private void sendBindCode(String phone, String cid, String ub) {
		
		AccountApi.requestSmsCode(phone, cid, ub, new ResultCallback() {
			
			@Override
			public void onSuccess(Object result) {
				
			}
			
			@Override
			public void onFailure(String errorCode, String errorMessage) {
				countdownTask.onError(errorCode, errorMessage);
			}
		});
		
	}
	private void submitBind(final String type, String code, final String account) {
		showProgressDialog("正在处理...", false);
		// The progress dialog is dismissed in both callbacks before any other handling.
		AccountApi.bindAccount(userId, userBindId, code, type,
				account, new ResultCallback() {

					@Override
					public void onSuccess(Object result) {

						dismissProgressDialog();
						
						// For phone binds, the secondary user's "tel" entry is updated locally
						// once the server accepts the bind.
						if (type.equals("3")) {
							LoginManager.getInstance().getSecondaryUser()
									.set("tel", account);
						}

						if (startView != null) {
							// 刷新startView
							startView.refresh();
						} else if(getHandler() != null){ 
							if(closeOnSuccess){
								getHandler().sendEmptyMessage(1006);
							}else{
								notifyResult();
							} 
							 // After notifying the handler, the parent's user-center and billing
							 // views are refreshed to show the new binding.
							 parent.refreshViews(UserCenterView.class.getName(), BillingView.class.getName());
						} else if (successCallback != null) {
							successCallback.onSuccess(null);
							parent.refreshViews(RechargeModeView.class.getName(), RechargeInfoView.class.getName());
						}else{
							parent.dismiss();
						}
					}

					@Override
					public void onFailure(String errorCode, String errorMessage) {

						dismissProgressDialog();

						// Error 1006 gets a wrong-code prompt; 2001, 2002 and -2 show the server
						// message; any other code shows a generic failure.
						if ("1006".equals(errorCode)) {
							Utils.showToastString(mContext, "验证码错误，请重新输入验证码");
						} else {
							if ("2002".equals(errorCode)
									|| "2001".equals(errorCode)
									|| "-2".equals(errorCode)) {
								Utils.showToastString(mContext, errorMessage);
							} else {
								Utils.showToastString(mContext, "绑定失败！");
							}
						}
					}

				});

	}

	private LinearLayout createForm() {

		LinearLayout content = createLinearContainer(true, true,
				landscape ? (Gravity.CENTER) : (Gravity.LEFT),
				Dimens.PADDING_LARGE);

		TextView tips = createLabel("验证码", Color.BLACK, Dimens.TEXT_SIZE_SMALL);

		// The input field is half width in landscape and full width in portrait; the confirm
		// button follows the same rule.
		final EditText codeInput = createEditText("请输入收到的验证码", landscape ? (0.5F) : (1F));

		codeButton = createUnderlinedLink("获取验证码", Color.GRAY,
				Dimens.TEXT_SIZE_SMALL, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Invalid input returns before the timer is created, so the link stays
						// tappable and no countdown starts.
						if ("3".equals(accountType)) {
							// 如果是手机号码
							if (Utils.matchesMobilePattern(account)) {
								requestPhoneCode(account);
							} else {
								Utils.showToastString(mContext, "请输入移动手机号码");
								return;
							}
						} else {
							if (!Utils.isValidEmail(account)) {
								Utils.showToastString(mContext,
										"邮箱地址无效,请重新输入您的邮箱地址。");
								return;
							} else {
								requestEmailCode(account);
							}
						}
						countdownTask = new CountdownTimer(mContext,
								codeButton, null);
						countdownTask.start();
					}
				});

		Button confirm = createSelectableButton("确定", true,
				landscape ? (0.5F) : (1F), Dimens.TEXT_SIZE_LARGE, new OnClickListener() {
					@Override
					public void onClick(View view) {
						String code = codeInput.getText().toString();
						// An empty code is rejected locally without a network call.
						if (TextUtils.isEmpty(code)) {
							Utils.showToastString(mContext, "请输入验证码");
							return;
						}
						submitBind(accountType, code, account);

					}
				});

		if(landscape){
			content.addView(alignViews(Dimens.Alignment.ALIGN_CENTER, true, Dimens.PADDING_SMALL,tips, codeInput));
			
			// In landscape the code link sits in a row half the screen width, indented by two
			// small paddings; with SCREEN_WIDTH 1280, that row is 640 pixels.
			LinearLayout codelyt = alignViews(Dimens.Alignment.ALIGN_RIGHT, true, 0,
					codeButton);
			((LinearLayout.LayoutParams)codelyt.getLayoutParams()).width = (int)(0.5*Dimens.SCREEN_WIDTH);
			((LinearLayout.LayoutParams)codelyt.getLayoutParams()).leftMargin = Dimens.PADDING_SMALL*2;
			content.addView(codelyt);
			content.addView(createColoredBar(true, 0, Dimens.PADDING_SMALL*3)); 
			
			LinearLayout confirmBtn = alignViews(Dimens.Alignment.ALIGN_CENTER, true, (Gravity.NO_GRAVITY),
					confirm);
			((LinearLayout.LayoutParams)confirmBtn.getLayoutParams()).leftMargin = Dimens.PADDING_SMALL*2;
			content.addView(confirmBtn);
		}else {
			content.addView(tips);
			content.addView(createColoredBar(true, 0, Dimens.PADDING_MEDIUM));
			content.addView(codeInput);
			content.addView(createColoredBar(true, 0, Dimens.PADDING_MEDIUM));
			content.addView(alignViews(Dimens.Alignment.ALIGN_RIGHT, true, (Gravity.NO_GRAVITY),
					codeButton));// 按钮靠右展示
			content.addView(createColoredBar(true, 0, Dimens.PADDING_SMALL*3));
			content.addView(confirm);
		}
		
		return content;
	}

	/**
	 * Type "2" sends what=2 and type "3" sends what=1, each with the account as obj; any other
	 * type sends what=0 with an empty string.
	 */
	private void notifyResult() {
		int type = 0;
		String acc = "";
		
		if (accountType.equals("2")) {
			// 绑定邮箱
			type = 2;
			acc = account;
		} else {
			// 绑定手机
			if (accountType.equals("3")) {
				type = 1;
				acc = account;
			}
		}
		Message message = new Message();
		message.what = type;
		message.obj = acc;
		// 返回通知回调
		mHandler.sendMessage(message);
	}

	@Override
	public void onLayout() {

		addView(createLogoTitleBar());
		if ("3".equals(accountType)) {
			addView(createUserTitleBar("绑定手机"));
		} else {
			addView(createUserTitleBar("绑定邮箱"));
		}
		addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.PADDING_SMALL));

		addView(createForm());
	}

	@Override
	public void onLandscapeLayout() {
		if ("3".equals(accountType)) {
			addView(createDefaultTitleBar("绑定手机"));
		} else {
			addView(createDefaultTitleBar("绑定邮箱"));
		}
		addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.PADDING_MEDIUM));
		addView(createForm());
	}

	@Override
	public void onOrientationChanged() {
		super.onOrientationChanged();
	}
	
	/**
	 * Overrides View.getHandler, so submitBind's null check really tests whether setHandler
	 * supplied a handler.
	 */
	@Override
	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Must be called before a bind succeeds for the handler route to be taken.
	 */
	public void setHandler(boolean closeOnSuccess,Handler mHandler) {
		this.mHandler = mHandler;
		this.closeOnSuccess = closeOnSuccess;
	}
	
}
