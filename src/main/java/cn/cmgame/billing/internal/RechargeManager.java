/*
 * Drives the recharge flows: cash, card and point recharges, the policy, deposit-option and
 * restriction queries, error toasts, event logging, a floating countdown button and a cached
 * market configuration. The recharge calls go through RechargeRequest, which turns a non-"0"
 * status into a failure before the anonymous subclass sees it; the queries use a plain
 * ListenerBillingProvider. Each hook passes the result to the caller's callback and reports the
 * call with its start time to StatisticsReporter. checkMarketUpdate picks an account and either
 * loads the market XML stored today or refetches it on a background thread through
 * updateRechargeMarket. updateRechargeMarket saves the XML and loads it into the singleton's
 * marketConfig.
 */
package cn.cmgame.billing.internal;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;

import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.StatisticsReporter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.Base64Codec;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DesCrypto;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlDom;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.stats.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值相关的功能类
 * 
 */
public class RechargeManager {
	/**
	 * Parsed market XML held by the singleton; loadLocalMarketConfig sets it from DataStore, and
	 * it stays null until stored XML first parses.
	 */
	private XmlNode marketConfig;
	/**
	 * Shared with floatBall. If the button is set first, showFloatBall builds the timer with it;
	 * if it is set later, setRechargeButton pushes it into the existing timer.
	 */
	private static Button rechargeButton;
	private static CountdownTimer floatBall;
	/**
	 * Created on the first getInstance call; it is public, so other code can also assign it
	 * directly.
	 */
	public static RechargeManager instance;

	/**
	 * A recharge request whose answer fails when its status is other than "0": the status and
	 * message then go to onFailure, as the error codes the recharge views branch on.
	 */
	private static class RechargeRequest extends ListenerBillingProvider {
		RechargeRequest(RequestParams params) {
			super(params);
		}

		@Override
		public void onParsed(Object result) {
			// Assumes the parsed result is an XmlNode; an absent or empty status counts as
			// success, so a response without a status still reaches onSuccess.
			String status = ((XmlNode) result).get("status");
			if (TextUtils.isEmpty(status) || "0".equals(status)) {
				super.onParsed(result);
			} else {
				onError(status, ((XmlNode) result).get("message"));
			}
		}
	}

	
	/**
	 * Null or empty mode, account, policy and point are sent as empty strings, so only eventId can
	 * go into the map as null.
	 */
	public static void logRechargeEvent(Context context, String eventId, String mode, String policy, String account, String point) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("eventType", "11");
		data.put("eventId", eventId);
		data.put("rechargeMode", TextUtils.isEmpty(mode) ? "" : mode);
		data.put("rechargeAccount", TextUtils.isEmpty(account) ? "" : account);
		data.put("rechargePolicy", TextUtils.isEmpty(policy) ? "" : policy);
		data.put("rechargePoint", TextUtils.isEmpty(point) ? "" : point);
		EventLogger.logEvent(context, data, null);
	}
	
	public static void setRechargeButton(Button button) {
		rechargeButton = button;
		
		if (floatBall != null) {
			floatBall.setButton(button);
		}
	}
	
	/**
	 * 现金充值
	 */
	public static void cashRecharge(String uid, String ub, boolean isLocalAccount, String accountName, String accountType, String rechargePoint, final ResultCallback callback) {
		final long requestTime = System.currentTimeMillis();
		
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);
		params.put("isLocalAccount", String.valueOf(isLocalAccount));
		// Encrypts the name only for accountType "3": DES to hex, the bytes of those characters,
		// then Base64. A null or empty name is sent unchanged, and any other type sends the plain
		// name.
		accountName = (TextUtils.isEmpty(accountName)) ? accountName :
			("3".equals(accountType)) ? 
				Base64Codec.encode(DesCrypto.encryptToHex(accountName, "ENCRYPT_KEY_PLACEHOLDER").getBytes()) :
				accountName;
		params.put("accountName", accountName);
		// String.valueOf turns a null accountType into the text "null" instead of leaving the
		// value out.
		params.put("accountType", String.valueOf(accountType));
		params.put("rechargePoint", rechargePoint);
		params.put("cs", "1");
		
		new RechargeRequest(params) {

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/otherPay/cashRecharge";
			}

			@Override
			public void onSuccess(Object data) {
				// Without a callback, or when the answer is not an XmlNode, the base provider's
				// own onSuccess handles the data.
				if (callback == null || !(data instanceof XmlNode)) {
					super.onSuccess(data);
				} else {
					// Unlike card and point recharges, this callback receives only the
					// "cashrechargeresponse" child, which is null if the answer lacks it.
					XmlNode response = ((XmlNode) data).findNode("cashrechargeresponse");
					callback.onSuccess(response);
				}
				StatisticsReporter.getInstance().report(mContext, "cashRecharge", requestTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				if (callback != null) {
					callback.onFailure(resultCode, message);
				}
				StatisticsReporter.getInstance().report(mContext, "cashRecharge", requestTime, resultCode);
			}
		}.launch();
	}
	
	/**
	 * 卡密支付
	 */
	public static void cardRecharge(String uid, String ub, boolean isLocalAccount, String accountName, String accountType, String rechargePhone, String cardPassword, final ResultCallback callback) {
		final long requestTime = System.currentTimeMillis();
		
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);
		params.put("isLocalAccount", String.valueOf(isLocalAccount));
		accountName = (TextUtils.isEmpty(accountName)) ? accountName :
			("3".equals(accountType)) ? 
				Base64Codec.encode(DesCrypto.encryptToHex(accountName, "ENCRYPT_KEY_PLACEHOLDER").getBytes()) :
				accountName;
		params.put("accountName", accountName);
		params.put("accountType", String.valueOf(accountType));
		//验证码
		params.put("vcode", "");
		//接收充值信息的手机号
		if (!TextUtils.isEmpty(rechargePhone)) {
			rechargePhone = Base64Codec.encode(DesCrypto.encryptToHex(rechargePhone, "ENCRYPT_KEY_PLACEHOLDER").getBytes());
			params.put("receiveSmsPhone", rechargePhone);
		}
		//充值卡密码
		cardPassword = (TextUtils.isEmpty(cardPassword)) ? cardPassword : 
			Base64Codec.encode(DesCrypto.encryptToHex(cardPassword, "ENCRYPT_KEY_PLACEHOLDER").getBytes());
		params.put("cardPassword", cardPassword);
		
		new RechargeRequest(params) {
			
			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/otherPay/cardRecharge";
			}
			
			@Override
			public String getMethod() {
				return "GET";
			}
			
			@Override
			public void onSuccess(Object data) {
				if (callback == null || !(data instanceof XmlNode)) {
					super.onSuccess(data);
				} else {
					XmlNode response = (XmlNode) data;
					callback.onSuccess(response);
				}
				StatisticsReporter.getInstance().report(mContext, "cardRecharge", requestTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				if (callback != null) {
					callback.onFailure(resultCode, message);
				}
				StatisticsReporter.getInstance().report(mContext, "cardRecharge", requestTime, resultCode);
			}
		}.launch();
	}
	
	/**
	 * 点数充值
	 */
	public static void pointRecharge(String uid, String ub, boolean isLocalAccount, String accountName, String accountType, String vCode, String cardPassword, final ResultCallback callback) {
		final long startTime = System.currentTimeMillis();
		
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);
		params.put("isLocalAccount", String.valueOf(isLocalAccount));
		accountName = (TextUtils.isEmpty(accountName)) ? accountName :
			("3".equals(accountType)) ? 
				Base64Codec.encode(DesCrypto.encryptToHex(accountName, "ENCRYPT_KEY_PLACEHOLDER").getBytes()) :
				accountName;
		params.put("accountName", accountName);
		params.put("accountType", String.valueOf(accountType));
		//验证码
		params.put("vcode", vCode);
		//充值卡密码
		cardPassword = (TextUtils.isEmpty(cardPassword)) ? cardPassword : 
			Base64Codec.encode(DesCrypto.encryptToHex(cardPassword, "ENCRYPT_KEY_PLACEHOLDER").getBytes());
		// Same password encryption as cardRecharge; here the caller's vCode goes out as well, and
		// no phone field is sent.
		params.put("cardPassword", cardPassword);
		
		new RechargeRequest(params) {
			
			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/otherPay/pointRecharge";
			}
			
			@Override
			public String getMethod() {
				return "GET";
			}
			
			@Override
			public void onSuccess(Object data) {
				if (callback == null || !(data instanceof XmlNode)) {
					super.onSuccess(data);
				} else {
					XmlNode response = (XmlNode) data;
					callback.onSuccess(response);
				}
				StatisticsReporter.getInstance().report(mContext, "pointRecharge", startTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				if (callback != null) {
					callback.onFailure(resultCode, message);
				}
				StatisticsReporter.getInstance().report(mContext, "pointRecharge", startTime, resultCode);
			}
		}.launch();
	}
	
	public static void getChargePolicy(String ms, String deposit, String gameType, final ResultCallback callback) {
		final long startTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("ms", ms);
		params.put("deposit", deposit);
		params.put("gameType", gameType);
		
		new ListenerBillingProvider(params) {
			
			@Override
			public void onSuccess(Object data) {
				// This call logs both the raw answer and any failure, and it talks to a different
				// host and port from the other requests here.
				Utils.log(TAG, "responseBody:onSuccess" + data);
				if (callback == null || !(data instanceof XmlNode)) {
					super.onSuccess(data);
				} else {
					callback.onSuccess(data);
				}
				StatisticsReporter.getInstance().report(mContext, "getChargePolicy", startTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				Utils.log(TAG, "onFailure"+resultCode+":message:"+message);
				if (callback != null) {
					callback.onFailure(resultCode, message);
				}
				StatisticsReporter.getInstance().report(mContext, "getChargePolicy", startTime, resultCode);
			}
			
			@Override
			public String getUrl() {
				return "http://wap.cmgame.com:7758/normandie/getChargePolicy";
			}
			
			@Override
			public String getMethod() {
				return "GET";
			}
		}.launch();
	}
	
	public static void showRechargeError(Context context, String errorCode, String errorMessage) {
		// Maps known server codes to Chinese toasts: card already used, wrong picture code, wrong
		// card password, too many wrong passwords today, and account not registered. Any other
		// code, including null, shows nothing.
		if ("201225".equals(errorCode)) {
			Utils.showToastString(context, "点数充值卡已被使用！");
		} else if ("1007".equals(errorCode)) {
			Utils.showToastString(context, "图形验证码不正确");
		} else if ("200091".equals(errorCode) || "200108".equals(errorCode) || "201228".equals(errorCode)) {
			Utils.showToastString(context, "你输入的卡密码不正确，请重新输入！");
		} else  if("1012".equals(errorCode)){
			Utils.showToastString(context, "您输入的卡密码错误已超过限制次数，当日不能再使用卡密方式充值功能！");
		} else if ("201004".equals(errorCode) || "1010".equals(errorCode) || "1011".equals(errorCode)) {
			Utils.showToastString(context, "该账户未注册");
		}
	}
	
	/**
	 * 查询受限充值次数
	 */
	public static void queryRestrictNum(String uid, String ub, final ResultCallback callback) {
		final long startTime = System.currentTimeMillis();
		
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);
		
		new ListenerBillingProvider(params) {
			
			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/otherPay/queryRestrictNum";
			}
			
			@Override
			public String getMethod() {
				return "GET";
			}
			
			@Override
			public void onSuccess(Object data) {
				if (callback == null || !(data instanceof XmlNode)) {
					super.onSuccess(data);
				} else {
					callback.onSuccess(data);
				}
				StatisticsReporter.getInstance().report(mContext, "queryRestrictNum", startTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				if (callback != null) {
					callback.onFailure(resultCode, message);
				}
				StatisticsReporter.getInstance().report(mContext, "queryRestrictNum", startTime, resultCode);
			}
		}.launch();
	}
	
	private static void updateRechargeMarket(final Context context, String uid, String ub) {
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);
		// Needs BillingManager's game info; checkMarketUpdate calls this only after checking that
		// the info is not null.
		params.put("channelId", BillingManager.getInstance().getGameInfo().get("usr-tb-chid"));
		params.put("contentId", BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
		
		new ListenerBillingProvider(params) {
			
			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/market/queryCardMarket";
			}
			
			@Override
			public String getMethod() {
				return "POST";
			}
			
			@Override
			public void onSuccess(Object data) {
				if (data instanceof XmlNode) {
					XmlNode response = (XmlNode) data;
					XmlNode market = response.findNode("paycardmarket");
					// The fetch date is saved before the content is checked, so even an empty
					// market stops further fetches for the rest of that day key.
					DataStore.setInternalData(context, "last_get_market_config_" + Const.PI, LoginManager.todayDateKey(true));
					// An absent or leaf "paycardmarket" node clears the stored XML; in that case
					// the in-memory marketConfig is left as it was.
					if (market == null || market.isLeaf()) {
						DataStore.removeInternalData(context, "local_market_config_" + Const.PI);
					} else {
						// The whole response is stored, not only the market node, and it is then
						// reloaded through loadLocalMarketConfig so that marketConfig matches what
						// DataStore holds.
						String xmlString = XmlDom.toXmlString(response, true);
						DataStore.setInternalData(context, "local_market_config_" + Const.PI, xmlString);
						getInstance().loadLocalMarketConfig(context);
					}
				}
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				// A failure is only logged and no fetch date is saved, so the next
				// checkMarketUpdate tries again.
				Utils.log("GameRecharge", "update recharge market fail", true);
			}
		}.launch();
	}
	
	public XmlNode getMarketConfig() {
		return marketConfig;
	}
	
	public void loadLocalMarketConfig(Context context) {
		String xmlString = DataStore.getInternalData(context, "local_market_config_" + Const.PI);
		// If nothing is stored, or the XML parses to null, the current marketConfig stays in
		// place.
		if (!TextUtils.isEmpty(xmlString)) {
			XmlNode marketConfig = XmlDom.parseXml(xmlString);
			if (marketConfig != null) {
				setMarketConfig(marketConfig);
			}
		}
	}
	
	public void setMarketConfig(XmlNode marketConfig) {
		this.marketConfig = marketConfig;
	}
	
	public static RechargeManager getInstance() {
		if (instance == null) {
			instance = new RechargeManager();
		}
		return instance;
	}
	
	public static void queryDepositOption(final ResultCallback callback) {
		final long startTime = System.currentTimeMillis();
		// Sends no request parameters. When callback is null, both hooks fall back to the base
		// provider's behaviour; the other queries do this on success only.
		new ListenerBillingProvider() {
			
			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/otherPay/queryDepositOption";
			}
			
			@Override
			public String getMethod() {
				return "POST";
			}
			
			@Override
			public void onSuccess(Object data) {
				if (callback == null || !(data instanceof XmlNode)) {
					super.onSuccess(data);
				} else {
					callback.onSuccess(data);
				}
				StatisticsReporter.getInstance().report(mContext, "queryDepositOption", startTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				if (callback != null) {
					callback.onFailure(resultCode, message);
				} else {
					super.onFailure(resultCode, message);
				}
				StatisticsReporter.getInstance().report(mContext, "queryDepositOption", startTime, resultCode);
			}
		}.launch();
	}
	
	public static void showFloatBall(Context context) {
		// The timer is built once, with whatever button is set at that moment; later buttons
		// arrive through setRechargeButton. Each call makes it visible and calls start again.
		if(floatBall == null){
			floatBall = new CountdownTimer(context, null, getRechargeButton());
		}
		floatBall.setVisible(true);
		floatBall.start();
	}
	
	public static Button getRechargeButton() {
		return rechargeButton;
	}
	
	/**
	 * 检查充值中心的配置信息
	 */
	public static void checkMarketUpdate(final Context context) {
		// if sdk initialized
		if (BillingManager.getInstance() != null &&
				BillingManager.getInstance().getGameInfo() != null) {
			// get default account
			final XmlNode defaultAccount;
			final XmlNode primaryAccount = LoginManager.getInstance().getPrimaryUser();
			final XmlNode secondaryAccount = LoginManager.getInstance().getSecondaryUser();
			// The secondary user takes priority over the primary one; with neither, nothing is
			// loaded or fetched.
			if (secondaryAccount != null) {
				defaultAccount = secondaryAccount;
			} else if (primaryAccount != null) {
				defaultAccount = LoginManager.getInstance().getPrimaryUser();
			} else {
				defaultAccount = null;
			}
			
			if (defaultAccount != null) {
				final String uid = defaultAccount.get("uid");
				final String ub = defaultAccount.get("ub");
				
				String lastGetMarketTime = DataStore.getInternalData(context, "last_get_market_config_" + Const.PI);
				String currentTimeTag = LoginManager.todayDateKey(true);
				// already fetched today, just load local config
				if (!TextUtils.isEmpty(lastGetMarketTime) && lastGetMarketTime.equals(currentTimeTag)) {
					getInstance().loadLocalMarketConfig(context);
				} else {
					// The request is started from a new thread; the market XML is loaded into the
					// singleton by the provider's success hook, not here.
					new Thread() {
						@Override
						public void run() {
							updateRechargeMarket(context, uid, ub);
						}
					}.start();
				}
			}
		}
	}
}
