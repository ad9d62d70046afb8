/*
 * Shows a dialog for redeeming a prop with an exchange code plus a picture verification code,
 * sends the code to the billing server, and reports a successful redemption to the pay callback.
 * showExchangeDialog puts this view into a two-button dialog; its confirm listener checks the
 * inputs and calls sendExchangeRequest, which gathers account and device data and hands them to
 * the static postExchange. Failures either show a toast or post a code to mHandler, which sets
 * errorType and errorMessage and rebuilds the whole layout through onLayout. errorType,
 * errorMessage, lastExchangeCode and picCodeId are shared between these callbacks and the layout
 * builders.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.ChargeRequests;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlDom;
import cn.cmgame.sdk.util.XmlNode;

import org.apache.http.Header;

public class PropsConvertView extends BaseView {

	/**
	 * Message codes that mHandler turns into an errorType and an error text; an errorType of 0
	 * means no handler message has run yet.
	 */
	public static final int WHAT_CODE_INPUTERROR = 1010;// 输入错误

	public static final int WHAT_CODE_NETERROR = 1011;// 网络异常
	public static final int WHAT_CODE_OEDERERROR = 1012;// 套餐未订购
	public static final int WHAT_CODE_ERROR = 1013;// 请求错误

	private String packageName;// 订购套餐包名

	/**
	 * Read by buildRootLayout: 0 selects the default prompt, and only WHAT_CODE_NETERROR refills
	 * the code field from lastExchangeCode.
	 */
	private int errorType;
	private String errorMessage;
	// 道具商品参数
	private Context mContext;
	private String TAG = "PropsConvertView";
	private String propsId;
	private String propsName;
	private String cpParam;
	private EditText exchangeCodeEdit;// 道具兑换码
	private EditText picCodeEdit;// 图形验证码
	private ImageView codeImageView;// 验证码图片
	/**
	 * Written by the picture-code callback and sent as sessionID, so it stays null until the first
	 * picture response arrives.
	 */
	private String picCodeId;// 验证码标识

	/**
	 * Saved on a network failure so that the rebuilt input field gets the typed code back.
	 */
	private String lastExchangeCode;// 上次输入兑换码

	private GameInterface.IPayCallback payCallback;// 支付结果回调
	private String billingIndex;

	/**
	 * Every case sets errorType and errorMessage before onLayout, because buildRootLayout reads
	 * both while rebuilding.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_CODE_INPUTERROR:
				errorType = WHAT_CODE_INPUTERROR;
				errorMessage = "兑换码输入错误，请重新输入";
				onLayout();
				break;
			case WHAT_CODE_NETERROR:
				errorType = WHAT_CODE_NETERROR;
				errorMessage = "网络异常，请检查网络设置后重试";
				onLayout();
				break;
			case WHAT_CODE_OEDERERROR:
				errorType = WHAT_CODE_OEDERERROR;
				// Uses packageName as it stands when the message is handled.
				errorMessage = Utils.formatPlaceholders("该道具兑换码只有{0}套餐包用户才能使用,请重新输入道具兑换码",
						new String[] { packageName });
				onLayout();
				break;
			case WHAT_CODE_ERROR:
				errorType = WHAT_CODE_ERROR;
				errorMessage = "请输入兑换码";
				onLayout();
				break;
			default:
				break;
			}
		};
	};

	public PropsConvertView(Context context, String propId, String propName,
			String mCpParam, String packageName) {
		super(context);

		mContext = context;
		propsId = propId;
		propsName = propName;
		cpParam = mCpParam;
		this.packageName = packageName;
		onOrientationChanged();
	}

	/**
	 * 检查兑换码合法性
	 */
	private boolean checkExchangeCode(String exchangeCode) {
		// Only codes that pass this check are sent; the others get WHAT_CODE_INPUTERROR without a
		// request.
		return Utils.isAlphaNumeric(exchangeCode);
	}

	/**
	 * 判断验证码是否过期
	 */
	@SuppressWarnings("unused")
	private boolean isPicCodeExpired(String strPicGenerateTime) {
		Utils.log(TAG, "isValidPicCode()");
		// Defaults to expired: an empty time, or text that Long.valueOf cannot parse, returns
		// true. For example, a generation time of 1000 counts as expired once the current millis
		// exceed 1000 + PIC_CODE_EXPIRY.
		boolean isBooean = true;

		try {
			if (!TextUtils.isEmpty(strPicGenerateTime)) {

				Long longPictureTime = Long.valueOf(strPicGenerateTime);
				long totalTime = longPictureTime + Const.PIC_CODE_EXPIRY;
				long currentTime = System.currentTimeMillis();

				isBooean = currentTime > totalTime;

				Utils.log(TAG, "isValidAuth;isBooean=" + isBooean
						+ "totalTime:" + totalTime);
			}
		} catch (Exception e) {
		}

		return isBooean;
	}

	/**
	 * 刷新图形验证码
	 */
	private void refreshPicCode(final ImageView imageView) {
		Utils.log(TAG, "refreshPicCode()");
		if (picCodeEdit != null) {
			// The old answer belongs to the previous picture, so it is cleared before the new one
			// is requested.
			picCodeEdit.setText("");
		}
		ChargeRequests.getPicVerifyCode(propsId, null,
				new ChargeRequests.PicVerifyCallback() {
					@Override
					public void onPicture(Bitmap bitmap, String picCodeId) {
						if (bitmap != null) {
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
						// Stored even when no bitmap came back, so the id can change while the old
						// image stays on screen.
						PropsConvertView.this.picCodeId = picCodeId;
					}

					@Override
					public void onFailure(String errorMsg) {
					}
				});
	}

	/**
	 * Sends the exchange as a POST. A 2xx reply whose status is 200000 or 201253 goes to
	 * callback.onSuccess with the parsed root node. Any other status goes to onFailure with that
	 * status and message, and a null body or a non-2xx code goes to onFailure with "-2".
	 */
	public static void postExchange(String uid, String ub, String mPropID,
			String exchangeCode, String packageId, String verifyCode,
			String picCodeId, String SDKVersion, String contentID,
			String imsi, String mCpParam, final ResultCallback callback) {
		RequestParams params = new RequestParams();
		String url = "https://drm.billing.example/egsb/props/propCoupons";

		params.put("uid", uid);
		params.put("ub", ub);
		params.put("propID", mPropID);
		params.put("exchangeCode", exchangeCode);
		// sendExchangeRequest passes "", so packageID is left out of its requests.
		if (!TextUtils.isEmpty(packageId)) {
			params.put("packageID", packageId);
		}

		params.put("verifyCode", verifyCode);
		params.put("sessionID", picCodeId);
		params.put("SDKversion", SDKVersion);
		params.put("contentID", contentID);
		params.put("deviceID", imsi);
		params.put("cpparam", mCpParam);

		ListenerBillingProvider listener = new ListenerBillingProvider(params) {

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onResponse(int statusCode, byte[] responseBody,
					Header[] headers) {
				try {
					if (responseBody == null) {
						onError("-2",
								"请求失败，请稍后重试！");
					} else if (statusCode < 300 && statusCode >= 200) {
						// Decoded with the platform default charset. Bare '&' is escaped so the
						// XML parser accepts it. Note that an "&amp;" already in the text becomes
						// "&amp;amp;".
						String response = new String(responseBody);
						response = response.replace("&", "&amp;");

						XmlNode root = XmlDom.parseXml(response);
						String status = root.get("status");
						String message = root.get("message");

						// Both statuses count as success at this layer; sendExchangeRequest tells
						// 201253 apart from the other.
						if ("200000".equals(status)
								|| String
										.valueOf(201253).equals(status)) {
							onParsed(root);
						} else {
							onError(status, message);
						}
					} else {
						onError("-2",
								"请求失败，请稍后重试！");
					}
				} catch (Exception e) {
					// A parse failure reaches neither callback.
					e.printStackTrace();
				}
			}

			@Override
			public void onParsed(Object result) {
				if (callback != null) {
					callback.onSuccess(result);
				}
			}

			@Override
			public void onError(String errorCode, String message) {
				if (callback != null) {
					callback.onFailure(errorCode, message);
				}
			}

			@Override
			public String getUrl() {
				return url;
			}

		};
		// The request runs through launch; the results arrive in onResponse.
		listener.launch();
	}

	/**
	 * 发送兑换请求
	 */
	private void sendExchangeRequest() {
		// Returns silently when there is no BillingManager instance, and shows a toast when there
		// is no current charge item.
		Utils.log(TAG, "sendExchangeQuest()");

		if (BillingManager.getInstance() == null) {
			return;
		}

		XmlNode itemInfo = BillingManager.getCurrentChargeItem();
		if (itemInfo == null) {

			Utils.showToastString(mContext, "请重新登录后，重试！");

			return;
		}

		// The progress dialog is shown only after both checks pass; each result callback dismisses
		// it first.
		showProgressDialog("请稍后...", false);

		String uib = itemInfo.get("identityid");
		String ub = itemInfo.get("ub");

		String cdCode = "";
		if (exchangeCodeEdit != null) {
			cdCode = exchangeCodeEdit.getText().toString().trim();
		}
		String mPictureCode = "";
		if (picCodeEdit != null) {
			mPictureCode = picCodeEdit.getText().toString().trim();
		}

		String contentID = null;
		if (BillingManager.getInstance() != null
				&& BillingManager.getInstance().getGameInfo() != null) {
			contentID = BillingManager.getInstance().getGameInfo()
					.get("usr-tb-cid");
		} else {
			contentID = "";
		}
		// Sent as deviceID together with the trimmed codes and the picCodeId of the current
		// picture.
		String imsi = BillingManager.getDeviceId(false);
		Utils.log(TAG, "uib:" + uib + ";ub:" + ub + ";mPropsID:" + propsId
				+ ";exchangeCode:" + cdCode);
		// "1.8" goes out as SDKversion.
		postExchange(uib, ub, propsId, cdCode, "", mPictureCode, picCodeId,
				"1.8", contentID, imsi, cpParam, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {

						try {
							dismissProgressDialog();

							// The result is the XmlNode that postExchange passed to onParsed.
							XmlNode root = (XmlNode) result;
							String responseCode = root.get("status");

							if (root != null
									&& String
											.valueOf(201253)
											.equals(responseCode)) {
								mHandler.sendEmptyMessage(WHAT_CODE_OEDERERROR);
								packageName = root.get("packagename");
								// Keeps the text before the first "(", so "Gold(month)" becomes
								// "Gold" for the next error message.
								if (!TextUtils.isEmpty(packageName)
										&& packageName.contains("(")) {
									int pos = packageName.indexOf("(");
									packageName = packageName
											.substring(0, pos);
								}

							} else {

								// Any other success status, such as 200000, shows the success
								// toast, closes the dialog and reports result 1 with billingIndex.
								Utils.showToastString(
										mContext,
										Utils.formatPlaceholders(
												"您已经成功兑换{0}道具",
												new String[] { propsName }));
								dismissDialog();
								// The pay view closes and the game gets the prop.
								if (payCallback != null) {
									payCallback.onResult(1, billingIndex, "Props exchanged.");
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(final String errorCode,
							final String errorMessage) {
						dismissProgressDialog();
						// Codes that only show a toast fall through to WHAT_CODE_ERROR at the end.
						// That resets the prompt and rebuilds the layout, which empties both
						// fields and loads a new picture.
						if ("201236".equals(errorCode)) {

							Utils.showToastString(mContext, "活动不存在");

						} else if ("201237".equals(errorCode)) {

							Utils.showToastString(mContext, "活动已结束");

						} else if ("201251"
								.equals(errorCode)) {

							Utils.showToastString(mContext, "验证码当日输入错误超过十次");

						} else if ("201252"
								.equals(errorCode)) {

							Utils.showToastString(mContext, "兑换码已过期");

						} else if ("201254"
								.equals(errorCode)) {

							Utils.showToastString(mContext, "兑换码无法兑换该道具");

						} else if ("200091"
								.equals(errorCode)) {

							// A bad-format reply from the server rebuilds the layout with the
							// input-error message and skips the WHAT_CODE_ERROR rebuild.
							mHandler.sendEmptyMessage(WHAT_CODE_INPUTERROR);

							return;

						} else if (errorMessage.contains("可用网络")
								|| errorMessage.contains("请求超时")) {

							Utils.log(TAG, "GC_AVAILBLE_NETWORK"
									+ lastExchangeCode);

							lastExchangeCode = exchangeCodeEdit.getText()
									.toString();
						

							mHandler.sendEmptyMessage(WHAT_CODE_NETERROR);

							return;

						} else if ("201243"
								.equals(errorCode)) {
							// A wrong picture code only loads a new picture; the layout is not
							// rebuilt, so the typed exchange code stays.
							refreshPicCode(codeImageView);

							Utils.showToastString(mContext, "图形验证码错误");

							return;
						} else if ("201224"
								.equals(errorCode)) {

							Utils.showToastString(mContext, "该兑换码已使用");

						} else {

							Utils.showToastString(mContext, "兑换该道具失败");
						}
						// Reached by each branch that does not return early.
						mHandler.sendEmptyMessage(WHAT_CODE_ERROR);
					}
				});
	}

	/**
	 * 创建图形验证码布局
	 */
	@SuppressWarnings("deprecation")
	private LinearLayout buildPicCodeRow(int errorType) {

		// Each call replaces picCodeEdit and codeImageView and starts a new picture request, so
		// every rebuild shows a fresh picture.
		LinearLayout picLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
		picLayout.addView(createLabel("请输入图形验证码:", Color.GRAY, Dimens.hintTextSize));

		picCodeEdit = createEditText("", (landscape ? 0.2f : 0.4f));
		picCodeEdit.setSingleLine();

		codeImageView = new ImageView(mContext);
		refreshPicCode(codeImageView);
		LinearLayout layout = createPicCodeRow(codeImageView, null);
		LinearLayout row = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0,
				picCodeEdit, layout);
		TextView t1 = createLabel("不区分大小写", Color.GRAY, Dimens.bodyTextSize);
		TextView mPictureCodeHint = createUnderlinedLink("看不清 换一张", Dimens.linkColor,
				Dimens.bodyTextSize, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshPicCode(codeImageView);
					}
				});
		LinearLayout row2 = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, t1,
				mPictureCodeHint);
		// The returned container is the outer column; the image row is already nested inside row.
		layout = picLayout;
		picLayout.addView(row);
		picLayout.addView(row2);
		picLayout.addView(createColoredBar(true, 0, Dimens.smallSpacing));

		return layout;
	}

	@Override
	public void onLayout() {
		// Old views are removed first so that repeated handler rebuilds do not stack up; the field
		// references then point to the new views.
		removeAllViews();
		setBackgroundColor(Color.WHITE);
		LinearLayout rootLayout = buildRootLayout();
		addView(rootLayout);

	}

	public LinearLayout buildRootLayout() {

		LinearLayout rootLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
		// Width is dialogSize plus five dialogWidthStep; height is dialogSize.
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(Dimens.dialogSize + Dimens.dialogWidthStep * 5, Dimens.dialogSize));
		rootLayout.setBackgroundColor(Color.WHITE);
		rootLayout.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);

		// Only before any handler message; after that the message set by the handler is shown.
		if (errorType == 0) {
			errorMessage = "请输入兑换码";
		}
		rootLayout.addView(createLabel(errorMessage, Color.GRAY, Dimens.hintTextSize));
		rootLayout.addView(createColoredBar(true, 0, Dimens.smallSpacing));
		// 兑换码输入框
		exchangeCodeEdit = createEditText("", 1);
		exchangeCodeEdit.setSingleLine();
		exchangeCodeEdit.setGravity(Gravity.CENTER_VERTICAL);

		// Only a network error refills the field; every other rebuild starts it empty.
		if (errorType == WHAT_CODE_NETERROR) {
			exchangeCodeEdit.setText(lastExchangeCode);
		}
		rootLayout.addView(exchangeCodeEdit);
		rootLayout.addView(createColoredBar(true, 0, Dimens.smallSpacing));
		rootLayout.addView(createDivider());

		rootLayout.addView(buildPicCodeRow(errorType));

		return rootLayout;

	}

	/** The pay view's result callback, told when the code is redeemed. */
	public void setPayCallback(GameInterface.IPayCallback callback, String index) {
		// Both are used only when an exchange succeeds, through onResult(1, index, ...).
		payCallback = callback;
		billingIndex = index;
	}

	/**
	 * 显示道具兑换对话框
	 */
	public void showExchangeDialog() {

		// This view becomes the dialog's content; cancel only dismisses the dialog, and confirm
		// runs exchangeClickListener.
		createTwoButtonDialog(null, "取消", "确定", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		}, exchangeClickListener, this).show();
	}

	/** 点击按钮 */
	OnClickListener exchangeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The code is not trimmed here; sendExchangeRequest trims it before sending.
			String cdCode = "";
			if (exchangeCodeEdit != null) {
				cdCode = exchangeCodeEdit.getText().toString();
			}
			if (exchangeCodeEdit == null) {
				Utils.log(TAG, "mCdCodeEdit=null");
			} else {
				Utils.log(TAG, "mCdCodeEdit!=null" + cdCode);
				Utils.log(TAG, "mCdCodeEdit!=null" + exchangeCodeEdit.getText());
			}
			String mPictureCode = "";
			if (picCodeEdit != null) {
				mPictureCode = picCodeEdit.getText().toString().trim();
			}

			// The checks run in order and only the first failing one reports; only the format
			// check rebuilds the layout.
			if (TextUtils.isEmpty(cdCode)) {

				Utils.showToastString(mContext, "兑换码不能为空");

			} else if (TextUtils.isEmpty(mPictureCode)) {

				Utils.showToastString(mContext, "图形验证码不能为空");

			} else if (!checkExchangeCode(cdCode)) {

				mHandler.sendEmptyMessage(WHAT_CODE_INPUTERROR);

			} else {
				sendExchangeRequest();
			}

		}
	};
}
