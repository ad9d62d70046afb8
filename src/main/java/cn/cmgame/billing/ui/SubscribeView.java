/*
 * A subscription screen for a billing package: it shows the package description, adds a
 * picture-code or password panel depending on the policy, and starts the order when the user
 * confirms. init reads packageId and policy from packageInfo before any layout or payment code
 * uses them. startPay routes to submitPayment on the HTTP-charge path or to doSubscribe otherwise.
 * Each flow builds request data through ChargeRequests and may fetch a session. It ends either by
 * sending an SMS (startSmsPay) or by posting a verification request (verifySmsCode). Both end in
 * onPayResult, which decides between the success dialog, refreshing the billing view, or closing
 * everything and reporting to the pay callback.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.ChargeRequests;
import cn.cmgame.billing.internal.ChargeRequests.PicVerifyCallback;
import cn.cmgame.billing.internal.ChargeRequests.SessionCallback;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.internal.SubscribeManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.Dimens.Alignment;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.text.DecimalFormat;

public class SubscribeView extends BaseView {
	private String TAG = SubscribeView.class.getSimpleName();
	/** 产品ID */
	private String productId;
	/** 套餐ID */
	private String packageId;
	/** 套餐类型 */
	private String packageType;
	/** 支付相关信息记录在此 */
	private XmlNode packageInfo;

	/** 是否是从Market点击按钮 */
	private boolean marketMode;
	/** 是否是推介计费 */
	private boolean discountRecommend;
	/** 是否是公告推荐中的计费 */
	private boolean announceRecommend;

	/** 订购规则 */
	private String policy;
	/** 订购来源 */
	private String subscribeFrom = "1";
	/** 流程中的Session */
	private String sessionId;

	/**
	 * Holds the picture-code field from the most recently built captcha panel; submit and confirm
	 * code read this field, so building the panel again replaces it.
	 */
	private EditText picCodeEdit;
	private ImageView captchaImage;
	private EditText passwordEdit;
	/**
	 * Mirrors the "remember password" checkbox; read only after a successful login to decide
	 * whether the entered password is saved or cleared.
	 */
	private boolean rememberPassword;
	/**
	 * Optional parent billing view; every use is null-checked, and it is refreshed or finished
	 * when a payment completes.
	 */
	private BillingView billingView;
	/**
	 * Passed unchanged to the pay callback by onFinishSuccess.
	 */
	private String billingIndex;

	/** 优惠Id */
	private String discountId;
	/**
	 * Set together with discountId and discountType by setDiscountId and only forwarded by
	 * reportEvent.
	 */
	private String discountChannel;
	private String discountType;

	/**
	 * Success dialog created by showSuccessDialog; kept in a field so its own OK button can
	 * dismiss it.
	 */
	private Dialog dialog2;

	/**
	 * flag is stored inverted: passing false marks the view as a discount recommendation, which
	 * changes the branch taken in onPayResult.
	 */
	public SubscribeView(Context context, XmlNode packageInfo, String productId,
			boolean flag, boolean marketMode) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);

		this.productId = productId;
		this.packageInfo = packageInfo;
		this.discountRecommend = !flag;
		this.marketMode = marketMode;

		if (TextUtils.isEmpty(this.productId)) {
			this.productId = ChargeRequests.padOrTrim(this.productId, 12, false);
		}

		// init must run before onOrientationChanged so policy and packageId are set when the
		// content layout is built, since buildContentLayout chooses the captcha or password panel
		// from policy.
		init();
		onOrientationChanged();
	}

	/**
	 * Sends the prepared order content by SMS to the port held under "usr-buy-smscode" in the game
	 * info; success reports onPayResult(true), so the SMS path takes the delayed branches there.
	 */
	private void startSmsPay(String smsContent) {
		final String smsPort = BillingManager.getInstance().getGameInfo().get("usr-buy-smscode");
		final String content = smsContent;
		Utils.log("GameSDK", "S=" + content + ",T=" + smsPort);
		SmsCallback callback = new SmsCallback() {

			@Override
			public void onSuccess(String s1, String s2) {
				onPayResult(true);
			}

			@Override
			public void onRetry() {
				onSuccess(smsPort, content);
			}

			@Override
			public void onFailure(String s1, String s2) {
				showFailure();
			}
		};

		// An exception thrown while starting the send is handled like a send failure, closing the
		// progress and dialog and showing the failure toast.
		try {
			SmsSender.send(this.mContext, smsPort, content, callback, 20000);
		} catch (Exception e) {
			e.printStackTrace();
			showFailure();
		}
	}

	/**
	 * Sends a promotion event. userType is "1" when DeviceInfo.isProxy() is true, else "0". The
	 * package name comes from "markettitle" in market mode and from "packagename" otherwise.
	 * packageDiscountType is "" when "isUpdated" is "true", else "7". Without packageInfo both
	 * stay empty.
	 */
	private void reportEvent(String eventId) {
		String userType = DeviceInfo.isProxy() ? "1" : "0";
		String packageDiscountType = "";
		String packageName = "";
		if (packageInfo != null) {
			packageName = marketMode ? packageInfo.get("markettitle") : packageInfo.get("packagename");
			packageDiscountType = packageInfo.get("isUpdated").equals("true") ? "" : "7";
		}
		SubscribeManager.reportPromotionEvent(eventId, packageId, packageName, productId, policy, userType, discountId,
				discountChannel, discountType, packageDiscountType);
	}

	/**
	 * Requests a new picture code for productId; on success the bitmap is shown and the returned
	 * session id replaces the sessionId field, which the picture-code checks later require to be 6
	 * characters.
	 */
	private void loadCaptcha(final ImageView captcha) {
		ChargeRequests.getPicVerifyCode(productId, null, new PicVerifyCallback() {

			@Override
			public void onPicture(Bitmap bitmap, String sessionId) {
				if (bitmap != null && captcha != null) {
					captcha.setImageBitmap(bitmap);
				}
				// Stored even when no bitmap arrived, so a later submit uses whatever id the
				// server returned.
				SubscribeView.this.sessionId = sessionId;
			}

			@Override
			public void onFailure(String s) {
			}
		});
	}

	/**
	 * Posts the prepared order data for verification; success reports onPayResult(false), so the
	 * non-SMS branches in onPayResult are taken.
	 */
	private void verifySmsCode(String srvInfo) {
		ChargeRequests.sendSecuritySubscribe(srvInfo, new ResultCallback() {

			@Override
			public void onSuccess(Object o) {
				onPayResult(false);
			}

			@Override
			public void onFailure(String status, String message) {
				// Status 201243 reloads the picture code, which also fetches a new session id, and
				// status 201242 only shows a toast; both close the progress and leave the view
				// open for another try, while any other status ends in the generic failure toast.
				if ("201243".equals(status)) {
					loadCaptcha(captchaImage);
					Utils.showToastString(mContext, "图形验证码验证失败");
					hideProgress();
					return;
				} else if ("201242".equals(status)) {
					Utils.showToastString(mContext, "短信验证码验证失败");
					hideProgress();
					return;
				}
				showFailure();
			}
		});
	}

	private void subscribeNoCaptcha() {
		final String temp = ChargeRequests.buildOrderRequest(mContext, policy, productId, packageId, subscribeFrom,
				"@@00000000", null);
		final String info = ChargeRequests.callSoIRD(mContext, temp, "0");

		ChargeRequests.getThirdPartySession(info, productId, packageId, new SessionCallback() {

			@Override
			public void onFailure(String status) {
				showFailure();
			}

			@Override
			public void onSuccess(String session) {
				if (TextUtils.isEmpty(session)) {
					showFailure();
				} else {
					String srvInfo;
					// Session length picks how the final data is made: an 8-character session is
					// combined with the first-stage data through callSoIRE, while any other
					// non-empty length, such as 10, rebuilds the order request around the session
					// and runs callSoIRC.
					if (session.length() != 8) {
						srvInfo = ChargeRequests.buildOrderRequest(mContext, policy, productId, packageId,
								subscribeFrom, session, null);
						srvInfo = ChargeRequests.callSoIRC(mContext, srvInfo, "0");
					} else {
						srvInfo = ChargeRequests.callSoIRE(mContext, temp, session);
					}
					startSmsPay(srvInfo);
				}
			}
		});
	}

	/**
	 * HTTP counterpart of subscribeNoCaptcha, used after a password login: it builds a query URL,
	 * whose session slot holds ZERO_PADDINGS[7], instead of an order request. It passes "1"
	 * instead of "0" to the callSo calls, applies the same 8-character session rule, and ends in
	 * verifySmsCode rather than an SMS.
	 */
	private void subscribeCaptchaFlow() {
		final String preData = ChargeRequests.buildQueryUrl(mContext, policy, null, null, productId, packageId,
				subscribeFrom, ChargeRequests.ZERO_PADDINGS[7], null);
		final String reqInfo = ChargeRequests.callSoIRD(mContext, preData, "1");

		ChargeRequests.getThirdPartySession(reqInfo, productId, packageId, new SessionCallback() {
			@Override
			public void onFailure(String status) {
				showFailure();
			}

			@Override
			public void onSuccess(String session) {
				if (TextUtils.isEmpty(session)) {
					showFailure();
				} else {
					String srvInfo;
					if (session.length() != 8) {
						srvInfo = ChargeRequests.buildQueryUrl(mContext, policy, null, null, productId, packageId,
								subscribeFrom, session, null);
						srvInfo = ChargeRequests.callSoIRC(mContext, srvInfo, "1");
					} else {
						srvInfo = ChargeRequests.callSoIRE(mContext, preData, session);
					}
					verifySmsCode(srvInfo);
				}
			}
		});
	}

	/**
	 * Builds the picture-code panel and immediately loads a picture, so each build also refreshes
	 * the sessionId field; the "change picture" link reloads it on demand.
	 */
	private LinearLayout buildCaptchaLayout() {
		LinearLayout captchaLayout = createLinearContainer(true, false, Gravity.CENTER,
				Dimens.PADDING_PANEL);
		captchaLayout.setBackgroundColor(Dimens.COLOR_PANEL_BG);

		// The field takes 0.3 of the row in landscape and 0.5 in portrait.
		picCodeEdit = createEditText("请输入图形验证码", landscape ? 0.3F : 0.5F);
		captchaImage = new ImageView(mContext);
		LinearLayout statusView = createPicCodeRow(captchaImage, null);

		loadCaptcha(captchaImage);

		LinearLayout mLayout12 = alignViews(Alignment.ALIGN_SPREAD, true, Dimens.PADDING_PANEL, picCodeEdit,
				statusView);
		TextView viewLink = createUnderlinedLink("看不清？换一张", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_LINK,
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						loadCaptcha(captchaImage);
					}
				});
		LinearLayout mLayout132 = alignViews(Alignment.ALIGN_RIGHT, true, 0, viewLink);

		captchaLayout.addView(mLayout12);
		captchaLayout.addView(mLayout132);
		return captchaLayout;
	}

	/**
	 * Closes both the progress dialog and this view's dialog; used at the end of every success or
	 * error path.
	 */
	private void hideProgress() {
		dismissProgressDialog();
		dismissDialog();
	}

	private void showFailure() {
		hideProgress();
		Utils.showToastString(mContext, "订购失败，请稍后重试！");
	}

	/**
	 * Shows a one-button dialog stating the order request was submitted; its OK button closes this
	 * dialog and the billing view's dialog if one is set.
	 */
	private void showSuccessDialog() {
		LinearLayout layout = createLinearContainer(true, true, Gravity.CENTER, Dimens.PADDING_WIDE);
		TextView messageLabel = createLabel("您的订购请求已提交！", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		layout.addView(messageLabel);

		dialog2 = createOneButtonDialog("", "确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog2 != null) {
					dialog2.dismiss();
				}
				if (billingView != null) {
					billingView.dismissDialog();
				}
			}
		}, layout);
		dialog2.show();
	}

	/**
	 * Content panel for the main view: description, members link and the policy-specific input
	 * panel. Policy index 3 adds the picture-code panel and index 4 the password panel; any other
	 * policy adds none.
	 */
	private LinearLayout buildContentLayout() {
		LinearLayout contentLayout = createLinearContainer(true, false,
				Gravity.CENTER, Dimens.PADDING_PANEL);
		// Fixed size of four grid units plus the extra width, by three grid units high.
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(Dimens.GRID_UNIT * 4
				+ Dimens.GRID_EXTRA, Dimens.GRID_UNIT * 3));

		LinearLayout linkLayout = createLinearContainer(false, true,
				Gravity.RIGHT, Dimens.PADDING_LINK_ROW);
		TextView descLabel = createLabel("查看", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
		TextView membersLink = createUnderlinedLink("更多会员免费游戏",
				Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						XmlNode curPackage = SubscribeManager
								.getInstance().getPackageInfo();
						if (curPackage == null
								|| packageInfo == null
								|| TextUtils.isEmpty(packageInfo
										.get("packageid"))) {
							Utils.openUrl(mContext,
									"http://portal.example/a/?dotype=ad3wj");
						} else if (packageInfo == null
								|| TextUtils.isEmpty(packageInfo
										.get("packageid"))) {

						} else {
							Utils.openUrl(
									mContext,
									"http://portal.example/go/sdkmmg?pid="
											+ packageInfo.get("packageid"));
						}
					}
				});
		linkLayout.addView(descLabel);
		linkLayout.addView(membersLink);

		contentLayout.addView(buildPackageDesc());
		contentLayout.addView(linkLayout);

		if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(policy)) {
			contentLayout.addView(buildCaptchaLayout());
		} else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(policy)) {
			contentLayout.addView(buildPasswordLayout());
		}
		return contentLayout;
	}

	/**
	 * Builds the password panel and assigns passwordEdit; a saved pay password is filled in and
	 * the checkbox is ticked, which also sets rememberPassword through the listener.
	 */
	private LinearLayout buildPasswordLayout() {
		LinearLayout passwordLayout = createLinearContainer(true, false, Gravity.CENTER,
				Dimens.PADDING_PANEL);
		passwordLayout.setBackgroundColor(Dimens.COLOR_PANEL_BG);

		passwordEdit = createEditText("请输入和游戏账号的密码", landscape ? 0.4F
				: 0.7F, 1);

		CheckBox checkBox = createCheckBox("记住密码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				rememberPassword = isChecked;
			}
		});

		String lastPwd = LoginManager.getInstance().getUserPayPwd();
		if (!TextUtils.isEmpty(lastPwd)) {
			passwordEdit.setText(lastPwd);
			checkBox.setChecked(true);
		}

		TextView viewLink = createUnderlinedLink("忘记密码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {
			@Override
			public void onClick(View view) {
				ResetPwd4BillingView resetView = new ResetPwd4BillingView(mContext,
						LoginManager.getActiveUser());
				ViewLauncher.showView(mContext, resetView, true);
			}
		});
		viewLink.setPadding(Dimens.PADDING_WIDE, 0, 0, 0);
		LinearLayout mLayout132 = alignViews(Alignment.ALIGN_RIGHT, true, 0, checkBox, viewLink);

		passwordLayout.addView(passwordEdit);
		passwordLayout.addView(mLayout132);

		// The extra confirmation hint appears only for users LoginManager marks as second-confirm
		// users.
		if (LoginManager.isSecondConfirmUser(mContext)) {
			TextView descLabel = createLabel("为了您的付费安全，请输入用户中心密码确认付费", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
			passwordLayout.addView(descLabel);
		}
		return passwordLayout;
	}

	/**
	 * HTTP-charge payment: validates the policy-specific input, then runs a flow that ends in
	 * verifySmsCode. If isHttpCharge is false on entry it falls back to doSubscribe.
	 */
	private void submitPayment() {
		String preData;

		if (!BillingManager.isHttpCharge()) {
			doSubscribe();
		} else {
			if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(policy)) {
				if (picCodeEdit == null) {
					Utils.showToastString(mContext, "图形验证码验证失败");
					return;
				}
				final String picCode = picCodeEdit.getText().toString();
				// The picture code must be exactly 4 characters and the stored session id exactly
				// 6, for example "7k2p" passes while "7k2" is rejected before any request is made.
				if (TextUtils.isEmpty(picCode) || picCode.length() != 4) {
					Utils.showToastString(mContext, "图形验证码验证失败");
				} else {
					if (TextUtils.isEmpty(sessionId) || sessionId.length() != 6) {
						Utils.showToastString(mContext, "获取图形验证码失败，请重试");
					} else {
						showProcessing();
						preData = ChargeRequests.buildQueryUrl(mContext, policy, null, picCode, productId,
								packageId, subscribeFrom, this.sessionId, null);

						final String srvInfo = ChargeRequests.callSoIRC(mContext, preData, "1");
						verifySmsCode(srvInfo);
					}
				}
			} else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(policy)) {
				if (passwordEdit == null) {
					Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
				} else {
					final String password = passwordEdit.getText().toString();
					// Accepted lengths are 6 to 20 inclusive: an empty or 21-character password
					// fails the first check, a 5-character one the second.
					if (TextUtils.isEmpty(password) || password.length() > 20) {
						Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
					} else if (password.length() < 6) {
						Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
					} else {
						showProcessing();
						XmlNode binded = BillingManager.getCurrentChargeItem();
						if (binded == null) {
							Utils.showToastString(mContext, "未找到相关登录用户");
						} else {
							LoginManager.getInstance().loginByAccount(binded.get("tel"), password, new ResultCallback() {
								@Override
								public void onSuccess(Object data3) {
									if (rememberPassword) {
										LoginManager.getInstance().saveUserPayPwd(password);
									} else {
										DataStore.removeExternalData(mContext, "last_user_pay_pwd_" + Const.PI);
									}
									// The flow continues into subscribeCaptchaFlow whether the
									// transfer login succeeds or fails.
									LoginManager.getInstance().userTransLogin((XmlNode) data3,
											new ResultCallback() {
										@Override
										public void onSuccess(Object data2) {
											subscribeCaptchaFlow();
										}
										@Override
										public void onFailure(String s1, String s2) {
											subscribeCaptchaFlow();
										}
									});
								}
								@Override
								public void onFailure(String status, String message) {
									hideProgress();
									if ("601000103".equals(status)) {
										Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
									} else {
										Utils.showToastString(mContext, "登录失败");
									}
								}
							});
						}
					}
				}
			} else {
				// Policies without a user input panel go straight to the session request and
				// verification.
				showProcessing();
				preData = ChargeRequests.buildQueryUrl(mContext, policy, null, null, productId, packageId,
						subscribeFrom, ChargeRequests.ZERO_PADDINGS[7], null);
				final String reqInfo = ChargeRequests.callSoIRD(mContext, preData, "1");

				ChargeRequests.getThirdPartySession(reqInfo, productId, packageId, new SessionCallback() {
					@Override
					public void onFailure(String status) {
						showFailure();
					}

					@Override
					public void onSuccess(String session) {
						if (TextUtils.isEmpty(session)) {
							showFailure();
						} else {
							String srvInfo;
							if (session.length() != 8) {
								srvInfo = ChargeRequests.buildQueryUrl(mContext, policy, null, null,
										productId, packageId, subscribeFrom, session, null);
								srvInfo = ChargeRequests.callSoIRC(mContext, srvInfo, "1");
							} else {
								srvInfo = ChargeRequests.callSoIRE(mContext, preData, session);
							}
							verifySmsCode(srvInfo);
						}
					}
				});
			}
		}
	}

	/**
	 * Non-HTTP payment. Policy index 1 sends the order by SMS at once. An empty policy or index 2
	 * first fetches a session. Index 3 checks the picture code with the server before sending.
	 * Index 4 logs in with the password, then runs subscribeNoCaptcha. Every successful route ends
	 * in startSmsPay.
	 */
	private void doSubscribe() {
		Utils.log(TAG, "mPolicy:" + policy + ";mPackageId:" + packageId + ";mPid:"
				+ productId + ";mSubscribeFrom:" + subscribeFrom);
		String preData;
		if (ChargeRequests.SUBSCRIBE_POLICIES[1].equals(policy)) {
			showProcessing();
			preData = ChargeRequests.buildOrderRequest(mContext, policy, productId, packageId, subscribeFrom, "@@00000000", null);
			final String srvInfo = ChargeRequests.callSoIRC(mContext, preData, "0");
			startSmsPay(srvInfo);
		} else if (TextUtils.isEmpty(policy)
				|| ChargeRequests.SUBSCRIBE_POLICIES[2].equals(policy)) {
			showProcessing();
			preData = ChargeRequests.buildOrderRequest(mContext, policy, productId, packageId, subscribeFrom, "@@00000000", null);
			final String reqInfo = ChargeRequests.callSoIRD(mContext, preData, "0");

			ChargeRequests.getThirdPartySession(reqInfo, productId, packageId, new SessionCallback() {
				@Override
				public void onFailure(String status) {
					showFailure();
				}
				@Override
				public void onSuccess(String session) {
					if (TextUtils.isEmpty(session)) {
						showFailure();
					} else {
						String srvInfo;
						if (session.length() != 8) {
							srvInfo = ChargeRequests.buildOrderRequest(mContext, policy, productId, packageId,
									subscribeFrom, session, null);
							srvInfo = ChargeRequests.callSoIRC(mContext, srvInfo, "0");
						} else {
							srvInfo = ChargeRequests.callSoIRE(mContext, preData, session);
						}
						startSmsPay(srvInfo);
					}
				}
			});
		} else if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(policy)) {
			Utils.log(TAG, "mEdtVericode:" + picCodeEdit);
			if (picCodeEdit == null) {
				Utils.showToastString(mContext, "图形验证码验证失败");
			} else {
				final String picCode = picCodeEdit.getText().toString();
				Utils.log(TAG, "pic:" + picCode);
				if (TextUtils.isEmpty(picCode) || picCode.length() != 4) {
					Utils.showToastString(mContext, "图形验证码验证失败");
				} else {
					Utils.log(TAG, "mSessionId:" + sessionId);
					if (TextUtils.isEmpty(sessionId) || sessionId.length() != 6) {
						Utils.showToastString(mContext, "获取图形验证码失败，请重试");
					} else {
						showProcessing();
						Utils.log(TAG, "mPid:" + productId);
						// Only after the server accepts the picture code is the order built, with
						// the picture code and session id joined into one argument, for example a
						// 4-character code plus a 6-character id gives 10 characters.
						ChargeRequests.checkPicVerifyCode(productId, picCode, sessionId, new ResultCallback() {
							@Override
							public void onFailure(String status, String message) {
								Utils.log(TAG, "status:" + status + ";" + message);
								hideProgress();
								// A rejected code loads a fresh picture, which also replaces the
								// session id, so a retry must use the new picture.
								loadCaptcha(captchaImage);
								Utils.showToastString(mContext, "图形验证码验证失败");
							}
							@Override
							public void onSuccess(Object data) {
								Utils.log(TAG, "成功:" + productId);
								String tmpData = ChargeRequests.buildOrderRequest(mContext, policy, productId,
										packageId, subscribeFrom, picCode + sessionId, null);
								tmpData = ChargeRequests.callSoIRC(mContext, tmpData, "0");
								startSmsPay(tmpData);
							}
						});
					}
				}
			}
		} else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(policy)) {
			if (passwordEdit == null) {
				Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
			} else {
				final String password = passwordEdit.getText().toString();
				if (TextUtils.isEmpty(password) || password.length() > 20) {
					Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
				} else if (password.length() < 6) {
					Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
				} else {
					showProcessing();
					XmlNode binded = BillingManager.getCurrentChargeItem();
					if (binded == null) {
						Utils.showToastString(mContext, "未找到相关登录用户");
					} else {
						LoginManager.getInstance().loginByAccount(binded.get("tel"), password, new ResultCallback() {
							@Override
							public void onSuccess(Object data3) {
								if (rememberPassword) {
									LoginManager.getInstance().saveUserPayPwd(password);
								} else {
									LoginManager.getInstance().clearUserPayPwd();
								}
								// As in the HTTP path, both outcomes of the transfer login
								// continue to the order.
								LoginManager.getInstance().userTransLogin((XmlNode) data3, new ResultCallback() {
									@Override
									public void onSuccess(Object data) {
										subscribeNoCaptcha();
									}

									@Override
									public void onFailure(String s1, String s2) {
										subscribeNoCaptcha();
									}
								});
							}
							@Override
							public void onFailure(String status, String message) {
								dismissProgressDialog();
								if ("601000103".equals(status)) {
									Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
								} else {
									Utils.showToastString(mContext, "登录失败");
								}
							}
						});
					}
				}
			}
		}
	}

	private void showProcessing() {
		showProgressDialog("正在处理...", false);
	}

	/**
	 * smsSent is true from the SMS path and false from the verification path. An announcement
	 * recommendation shows the success dialog at once. A discount recommendation refreshes the
	 * billing view, after 10000 ms when an SMS was sent. Otherwise the flow finishes and reports
	 * to the pay callback.
	 */
	private void onPayResult(boolean smsSent) {
		if (announceRecommend) {
			hideProgress();
			showSuccessDialog();
		} else if (discountRecommend) {
			// A verified (non-SMS) order needs no wait, so the billing view is refreshed
			// immediately.
			if (!smsSent) {
				onSmsSuccess(false);
			} else {
				BillingManager.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onSmsSuccess(true);
					}
				}, 10000);
			}
		} else {
			// The refresh is requested halfway so that the delayed isSubscribed check below can see
			// the new state. That check decides the flag passed to onFinishSuccess.
			SubscribeManager.refresh(5000);
			if (!smsSent) {
				onFinishSuccess(true);
			} else {
				// After 10000 ms the subscription state decides the reported result: ordered gives
				// code 4, not ordered gives code 2.
				BillingManager.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (SubscribeManager.isOrdered()) {
							onFinishSuccess(true);
						} else {
							onFinishSuccess(false);
						}
					}
				}, 10000);
			}
		}
	}

	/**
	 * Closes the progress, shows the success dialog and tells the billing view to refresh its
	 * subscription state and continue billing; unlike onFinishSuccess it leaves the billing view
	 * open.
	 */
	private void onSmsSuccess(boolean success) {
		hideProgress();
		showSuccessDialog();

		if (billingView != null) {
			billingView.updateSubscribeState();
			billingView.resumeBilling();
		}
	}

	/**
	 * Ends this view, its dialog and the billing view, then reports result code 4 with the billing
	 * index, or 2 when the package is not subscribed.
	 */
	private void onFinishSuccess(boolean success) {
		hideProgress();
		showSuccessDialog();
		finish();
		dismissDialog();
		if (billingView != null) {
			billingView.finish();
		}
		if (BillingManager.getPayCallback() != null) {
			BillingManager.getPayCallback().onResult(success ? 4 : 2, billingIndex, success ? "Packaged subscribe OK." : "Packaged subscribe failed.");
		}
	}

	@Override
	public void onLayout() {
		addView(createColoredBar(true, 0, Dimens.TITLE_BAR_HEIGHT));
		addView(buildContentLayout());
	}

	/**
	 * Builds a confirm dialog with its own copy of the description and input panel; building the
	 * input panel here replaces picCodeEdit or passwordEdit, so startPay reads the fields shown in
	 * this dialog.
	 */
	public void showConfirmDialog(final ResultCallback2 getVerify) {
		LinearLayout container = createLinearContainer(true, true, Gravity.CENTER, Dimens.PADDING_PANEL);

		if (landscape) {
			container.setLayoutParams(new LinearLayout.LayoutParams(Dimens.GRID_UNIT * 4 + Dimens.GRID_EXTRA,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		LinearLayout linkLayout = createLinearContainer(false, true, Gravity.RIGHT, Dimens.PADDING_LINK_ROW);
		TextView descLabel = createLabel("查看", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
		TextView membersLink = createUnderlinedLink("更多会员免费游戏", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {
			@Override
			public void onClick(View v) {
				XmlNode curPackage = SubscribeManager.getInstance().getPackageInfo();
				if (curPackage == null || TextUtils.isEmpty(curPackage.get("packageid"))) {
					Utils.openUrl(mContext, "http://portal.example/a/?dotype=ad3wj");
				} else {
					Utils.openUrl(mContext, "http://portal.example/go/sdkmmg?pid="+curPackage.get("packageid"));
				}
			}
		});
		linkLayout.addView(descLabel);
		linkLayout.addView(membersLink);

		container.addView(buildPackageDesc());
		container.addView(linkLayout);
		if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(policy)) {
			container.addView(buildCaptchaLayout());
		} else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(policy)) {
			container.addView(buildPasswordLayout());
		}

		Dialog dialog = createTwoButtonDialog(null, "取消", "订购",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
						reportEvent("E0004_6");
					}
				},
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Set before validation so that any payment started from this dialog takes
						// the announcement branch in onPayResult.
						announceRecommend = true;
						if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(policy)
								&& TextUtils.isEmpty(picCodeEdit.getText())) {
							Utils.showToastString(mContext, "输入框不能为空");
						} else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(policy)
								&& TextUtils.isEmpty(passwordEdit.getText())) {
							Utils.showToastString(mContext, "输入框不能为空");
						} else {
							reportEvent("E0004_5");
							startPay();
							// Called right after startPay returns, which is before the
							// asynchronous payment requests have completed.
							if (getVerify != null) {
								getVerify.onSuccess("");
							}
						}
					}
				}, container);

		dialog.show();
	}

	/**
	 * Builds the scrolling package description. Market mode shows confirmcontent with each
	 * Const.ub replaced by a line break, or, when that is empty, the market title and monthly
	 * price. Other modes show packagedesc.
	 */
	public ScrollView buildPackageDesc() {
		ScrollView fullScrollView = createFsScrollView();
		LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, Dimens.PADDING_CONTENT);

		if (marketMode) {
			if (TextUtils.isEmpty(packageInfo.get("confirmcontent"))) {
				// packageprice is divided by 1000 and formatted with two decimals, for example
				// "6000" becomes 6.0 and is shown as 6.00.
				double packagePrice = Double.valueOf(packageInfo.get("packageprice")) / 1000.0D;
				DecimalFormat df = new DecimalFormat("#.00");
				TextView nameLabel = createLabel(
						Utils.formatPlaceholders("套餐名称：{0}",
								new String[] { packageInfo.get("markettitle") }),
						Color.BLACK, Dimens.TEXT_SIZE_CONTENT);
				TextView priceLabel = createLabel(
						Utils.formatPlaceholders("资费：{0}元/月",
							new String[] { new StringBuilder(String.valueOf(df.format(packagePrice))).toString() }),
						Color.BLACK, Dimens.TEXT_SIZE_CONTENT);
				layout.addView(nameLabel);
				layout.addView(priceLabel);
			} else {
				String descContent = packageInfo.get("confirmcontent");
				if (!TextUtils.isEmpty(descContent) && descContent.contains(Const.ub)) {
					descContent = descContent.replace(Const.ub, "\n");
					Utils.log(TAG, "packageDescription:" + descContent);
				}
				TextView descLabel = createLabel(descContent, Color.BLACK, Dimens.TEXT_SIZE_CONTENT);
				layout.addView(descLabel);
			}
		} else {
			TextView descLabel = createLabel(packageInfo.get("packagedesc"), Color.BLACK,
					Dimens.TEXT_SIZE_CONTENT);
			layout.addView(descLabel);
		}

		fullScrollView.addView(layout);
		return fullScrollView;
	}

	/**
	 * Shows this whole view inside a two-button dialog and returns it; cancel reports E0004_6 and
	 * closes the dialog.
	 */
	public Dialog showRecommendDialog() {
		OnClickListener okListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.log(TAG, "mIsAnnouceRecommend:" + announceRecommend + ";mIsDiscountRecommend:" + discountRecommend);
				startPay();
				// Recommendation payments report the promotion event E0004_5; ordinary ones report
				// subscribe event E0003 with the same "7" or "" discount type rule as reportEvent.
				if (announceRecommend || discountRecommend) {
					reportEvent("E0004_5");
				} else {
					String packageDesc = packageInfo.get("packagename");
					String discountType = packageInfo.get("isUpdated").equals("true") ? "" : "7";
					SubscribeManager.reportSubscribeEvent("E0003", packageId, packageDesc, productId, policy,
							DeviceInfo.isProxy() ? "1" : "0", discountType);
				}
			}
		};

		Dialog dialog = createTwoButtonDialog(null, "取消", "订购",
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					reportEvent("E0004_6");
					dismissDialog();
				}
		}, okListener, SubscribeView.this);
		dialog.show();
		return dialog;
	}
	
	/**
	 * Entry point for payment: every policy except index 1 needs a network connection first, and a
	 * missing network stops here with a toast.
	 */
	public void startPay() {
		if (!ChargeRequests.SUBSCRIBE_POLICIES[1].equals(policy)) {
			if (!Utils.isNetworkConnected(mContext)) {
				Utils.showToastString(mContext, "找不到可用网络，请设置网络后重试！");
				return;
			}
		}
		// HTTP-charge mode uses submitPayment, other modes use doSubscribe directly.
		if (BillingManager.isHttpCharge()) {
			submitPayment();
		} else {
			doSubscribe();
		}
	}

	/**
	 * Sets packageId and policy; in the second branch policy comes from the package's own "policy"
	 * entry and the package is registered as current with SubscribeManager.
	 */
	protected void init() {
		if (marketMode && announceRecommend) {
			packageId = packageInfo.get("packageid");
			policy = BillingManager.getInstance().getChargeConfig().get("package_subscribe_policy");
			Utils.log(TAG, "mPolicy1:" + policy);
		} else {
			SubscribeManager.getInstance().setPackageInfo(packageInfo);
			packageId = packageInfo.get("packageid");
			policy = packageInfo.get("policy");
			Utils.log(TAG, "mPolicy2:" + policy);
		}

		// packageType is only read from a non-null package.
		if (packageInfo != null) {
			packageType = packageInfo.get("packagetype");
		}
		Utils.log(TAG, "PackageID=" + packageId + ", RULE=" + policy);
	}

	public void setBillingIndex(String index) {
		billingIndex = index;
	}

	public void setBillingView(BillingView billingView) {
		this.billingView = billingView;
	}

	/**
	 * Stores the discount details that reportEvent forwards with each promotion event.
	 */
	public void setDiscountId(String discountId, String discountChannel, String discountType) {
		this.discountId = discountId;
		this.discountChannel = discountChannel;
		this.discountType = discountType;
	}
}
