/*
 * Handles monthly package subscription for the current user. It sends subscribe,
 * subscription-auth, lowest-discount, announcement, player-auth and package-action requests
 * through ListenerBillingProvider subclasses, and each request reports its elapsed time and result
 * code to StatisticsReporter. One shared object, kept in the static instance field and built
 * lazily by getInstance, holds the user node, the game channel config, the cached package node and
 * an auth state. fetchSubscribeState sets that state from the auth response and stores the
 * subscribed ids with an allowance of 30 uses in internal storage; isSubscribeAvailable and
 * isOrdered later read that allowance and spend it. Policies from the stored charge rule are
 * merged into the package node by applyPolicy, and announcements are shown when no display time is
 * recorded or the recorded one is old enough.
 */
package cn.cmgame.billing.internal;

import android.content.Context;
import android.text.TextUtils;

import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.ui.AnnounceView;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.StatisticsReporter;
import cn.cmgame.sdk.callback.BaseCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.XmlDom;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.stats.EventLogger;
import cn.cmgame.device.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SubscribeManager {

	public static final String TAG = "GamePackage";
	/**
	 * Assigned by the constructor, so the most recently constructed object becomes the shared one;
	 * static methods reach it through getInstance or read it directly.
	 */
	public static SubscribeManager instance;
	/**
	 * Static and overwritten on every construction; the request callbacks use it for statistics,
	 * and the storage helpers use it to read and write the subscribe flag.
	 */
	public static Context mContext;
	/**
	 * Written only through setAuthState. fetchSubscribeState resets it to 0 before its request,
	 * then sets 1 or 2 when the response loads and 3 when it fails.
	 */
	private int authState = 0;	// 0=未鉴权，1=包月用户，2=未包月用户，3=鉴权失败
	/**
	 * Set only by setPackageInfo with a non-null node, which also merges the stored charge rule
	 * into it.
	 */
	private XmlNode packageInfo;
	/**
	 * Captured once at construction; it supplies the usr-tb-cid, usr-tb-chid and usr-tb-cpid
	 * values sent with requests.
	 */
	private XmlNode channelConfig;
	private XmlNode userInfo;
	private XmlNode extraInfo;

	public SubscribeManager(Context context, XmlNode userInfo) {
		// Registering here makes getInstance and the static helpers use this object from now on.
		instance = this;
		mContext = context;

		channelConfig = BillingManager.getInstance().getGameInfo();
		this.userInfo = userInfo;
		if (this.userInfo == null) {
			this.userInfo = LoginManager.getActiveUser();
		}
	}

	public static void subscribe(final String packageId, final String channelId,
								 final String subscribeFrom, String contentId, final ResultCallback callback) {
		RequestParams params = new RequestParams();
		final XmlNode usr = getInstance().userInfo;
		// Without a user nothing is sent and the callback is never invoked.
		if (usr == null) {
			return;
		}

		final long startTime = System.currentTimeMillis();
		params.put("uid", usr.get("uid"));
		params.put("ub", usr.get("ub"));
		params.put("packageId", packageId);
		params.put("channelId", channelId);
		params.put("gameId", "");
		params.put("contentId", contentId);
		params.put("subcribeFrom", subscribeFrom);

		// The provider is launched at once. On success it forwards the parsed response and reports
		// code "0"; on failure it forwards the server code and message and reports that code. Both
		// report times are measured from startTime.
		new ListenerBillingProvider(params) {
			@Override
			public String getUrl() {
				return "http://drm.example/egsb/game/subscribe";
			}

			@Override
			public void onParsed(Object response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
				StatisticsReporter.getInstance().report(mContext, "subscribe", startTime, "0");
			}

			@Override
			public void onError(String retCode, String retMsg) {
				if (callback != null) {
					callback.onFailure(retCode, retMsg);
				}
				StatisticsReporter.getInstance().report(mContext, "subscribe", startTime, retCode);
			}
		}.launch();
	}

	/**
	 * The callback receives the subscribed and subscribable package lists. With a non-empty
	 * packageId the request uses authType "2" and filters by pkgIDs. For example,
	 * fetchSubscribeState("") ends up here with an empty packageId, so authType "1" is sent and
	 * pkgIDs is left out.
	 */
	public static void checkSubscribeAuth(String uid, String ubTB, String tid,
										  String colChid, String packageId, String paraFrom,
										  final AuthCallback callback) {
		final long startTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ubTB);
		if (!TextUtils.isEmpty(packageId)) {
			params.put("authType", "2");
			params.put("pkgIDs", packageId);
		} else {
			params.put("authType", "1");
		}
		params.put("contentId", tid);
		params.put("channelId", colChid);
		params.put("gameId", paraFrom);


		new ListenerBillingProvider(params) {
			@Override
			public String getUrl() {
				return "http://drm.example/egsb/game/subscribeAuth";
			}

			@Override
			public void onParsed(Object response) {
				// A response that is not an XmlNode, or any other exception while handling it, is
				// routed to onError with code "-1". The caller then gets onFailure instead of
				// silence.
				try {
					XmlNode dom = (XmlNode) response;
					XmlNode subscribepkglist = dom.findNode("subscribepkglist");
					XmlNode subscribablepkglist = dom.findNode("subscribablepkglist");
					if (callback != null) {
						// A missing list node becomes a null list, not an empty one, so
						// AuthCallback implementations must accept null.
						callback.onLoaded(subscribepkglist != null ? subscribepkglist.getChildren() : null,
								subscribablepkglist != null ? subscribablepkglist.getChildren() : null);
					}
					StatisticsReporter.getInstance().report(mContext, "subscribeAuth", startTime, "0");
				} catch (Exception e) {
					e.printStackTrace();
					onError("-1", e.getMessage());
				}
			}

			@Override
			public void onError(String retCode, String retMsg) {
				if (callback != null) {
					// Only the message reaches AuthCallback; the code is kept for the statistics
					// report.
					callback.onFailure(retMsg);
				}
				StatisticsReporter.getInstance().report(mContext, "subscribeAuth", startTime, retCode);
			}
		}.launch();
	}

	/**
	 *  订阅事件打点（eventType 为 3）
	 */
	public static void reportSubscribeEvent(String eventId, String pkgId, String pkgName, String pti,
											String eventType, String proType, String cpolicy) {
		Map<String, String> data = new HashMap<String, String>();
		// Fixed at 3 for subscribe events. The eventType argument is sent under the
		// subscribePolicy key instead.
		data.put("eventType", "3");
		data.put("eventId", eventId);
		data.put("packageId", pkgId);
		data.put("packageName", pkgName);
		data.put("propsCode", pti);
		data.put("subscribePolicy", eventType);
		data.put("subscribeType", proType);
		data.put("policyDesc", cpolicy);

		EventLogger.logEvent(mContext, data, null);
	}

	/**
	 *  促销事件打点（eventType 为 4）
	 */
	public static void reportPromotionEvent(String eventId, String pkgId, String pkgName, String pti,
											String eventType, String proType, String cge, String cpi, String cpgi, String cpolicy) {
		Map<String, String> data = new HashMap<String, String>();
		// Fixed at 4 for promotion events. As in reportSubscribeEvent, the eventType argument goes
		// to subscribePolicy.
		data.put("eventType", "4");
		data.put("eventId", eventId);
		data.put("packageId", pkgId);
		data.put("packageName", pkgName);
		data.put("propsCode", pti);
		data.put("subscribePolicy", eventType);
		data.put("subscribeType", proType);
		data.put("discountId", cge);
		data.put("promotionId", cpi);
		data.put("compaignId", cpgi);
		data.put("policyDesc", cpolicy);

		EventLogger.logEvent(mContext, data, null);
	}

	/**
	 * Returns true when no timestamp is stored, or when more than timeLengh milliseconds have
	 * passed since it. For example, stored 1000 and now 5000 give a delta of 4000, which is above
	 * a timeLengh of 3000, so the result is true. A delta exactly equal to timeLengh gives false,
	 * and so does a stored value that does not parse as a long.
	 */
	private boolean isExpired(long timeLengh) {
		String xmlString = DataStore.getExternalData(mContext, Const.LAST_ANNOUNCE_TIME);
		if (!TextUtils.isEmpty(xmlString)) {
			try {
				Long timeLast = Long.valueOf(xmlString);
				Long timeNow = new Date().getTime();

				CommonUtils.log(TAG, "TimeLast:" + timeLast + ";TimeNow:" + timeNow + ";Delta:" + (timeNow - timeLast));
				if (timeNow - timeLast > timeLengh) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}

		} else {
			return true;
		}
	}

	/**
	 * With nothing registered, it builds an instance from the cached user, or else the secondary
	 * user. The constructor falls back to the active user when both are null and stores itself in
	 * instance, so later calls return that same object.
	 */
	public static SubscribeManager getInstance() {
		if (instance == null) {
			XmlNode usr = LoginManager.getInstance().getCachedUser();
			if (usr == null) {
				usr = LoginManager.getInstance().getSecondaryUser();
			}
			return new SubscribeManager(BillingManager.getAppContext(), usr);
		} else {
			return instance;
		}
	}

	private int getAvailableTimes() {
		XmlNode flagNode = getSubscribeFlag();
		if (flagNode != null) {
			// Reads the remaining allowance from the stored flag; with no stored flag the result
			// is 0.
			return Integer.valueOf(flagNode.get("availabletimes"));
		}
		return 0;
	}

	/**
	 * Spends one use and writes the flag back so the count persists: 30 becomes 29. At 0 nothing
	 * is written.
	 */
	private void consumeAvailableTime() {
		XmlNode flagNode = getSubscribeFlag();
		if (flagNode != null) {
			int count = Integer.valueOf(flagNode.get("availabletimes"));
			if (count > 0) {
				flagNode.set("availabletimes", (--count) + "");
				String newFlag = XmlDom.toXmlString(flagNode, false);
				DataStore.setInternalData(mContext, "package_subscribe_flag_" + Const.STORE_KEY_SUFFIX, newFlag);
			}
		}
	}

	/**
	 * Fails at once with null code and message unless a user exists and sub_pti_subId equals that
	 * user's tel value. Only then is a POST sent, using the channel config ids and
	 * sub_pti_packageId as consumeCode.
	 */
	public static void queryLowestDiscount(final String sub_pti_subId, final String sub_pti_packageId, final ResultCallback callback) {
		if (getInstance() == null || getInstance().userInfo == null) {
			if (callback != null) {
				callback.onFailure(null, null);
			}
			return;
		}
		final XmlNode usr = getInstance().userInfo;
		final String phone = usr.get("tel");

		if (TextUtils.isEmpty(sub_pti_subId) || !sub_pti_subId.equals(phone)) {
			if (callback != null) {
				callback.onFailure(null, null);
			}
			return;
		}
		final long startTime = System.currentTimeMillis();
		final XmlNode channelConfig = getInstance().channelConfig;
		RequestParams params = new RequestParams();
		params.put("uid", usr.get("uid"));
		params.put("ub", usr.get("ub"));
		params.put("spId", channelConfig.get("usr-tb-cpid"));
		params.put("contentId", channelConfig.get("usr-tb-cid"));
		params.put("channelId", channelConfig.get("usr-tb-chid"));
		params.put("consumeCode", sub_pti_packageId);
		params.put("serviceId", "");
		params.put("packageId", "");

		new ListenerBillingProvider(params) {

			@Override
			public String getUrl() {
				return "http://drm.example/egsb/discount/getLowestDiscountInfo";
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onParsed(Object response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
				StatisticsReporter.getInstance().report(mContext, "getLowestDiscountInfo", startTime, "0");
			}

			@Override
			public void onError(String retCode, String retMsg) {
				if (callback != null) {
					callback.onFailure(retCode, retMsg);
				}
				StatisticsReporter.getInstance().report(mContext, "getLowestDiscountInfo", startTime, retCode);
			}
		}.launch();
	}

	public static void queryAnnouncement(String uid, String ubTb, String packageId, final ResultCallback callback) {
		final long startTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ubTb);
		params.put("channelId", BillingManager.getInstance().getGameInfo().get("usr-tb-chid"));
		params.put("contentId", BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
		// The packageId argument is sent as the announcement type.
		params.put("type", packageId);
		CommonUtils.log(TAG, "CHANNEL_ID:" + BillingManager.getInstance().getGameInfo().get("usr-tb-chid"));
		CommonUtils.log(TAG, "CONTENT_ID:" + BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));

		new ListenerBillingProvider(params) {
			@Override
			public String getUrl() {
				return "http://drm.example/egsb/market/queryAnnouncement";
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onResponse(int statusCode, byte[] body, Header[] headers) {
				try {
					if (body == null) {
						onError("-2", "请求失败，请稍后重试！");
					} else {
						if (statusCode >= 300 || statusCode < 200) {
							onError("-2", "请求失败，请稍后重试！");
							return;
						}
						String raw = new String(body);
						// Escapes raw ampersands before parsing so the XML parser accepts the
						// text.
						raw = raw.replace("&", "&amp;");
						XmlNode response = XmlDom.parseXml(raw);
						String status = response.get("status");
						String message = response.get("message");

						// A status of "-1" becomes a failure carrying the server message; any
						// other status, including a missing one, is passed on as success.
						if ("-1".equals(status)) {
							onError("-1", message);
						} else {
							onParsed(response);
						}
					}
				} catch (Exception e) {
					// A parse exception is only printed, so neither onSuccess nor onFailure
					// reaches the callback.
					e.printStackTrace();
				}
			}

			@Override
			public void onParsed(Object response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
				StatisticsReporter.getInstance().report(mContext, "queryAnnouncement", startTime, "0");
			}

			@Override
			public void onError(String retCode, String retMsg) {
				if (callback != null) {
					callback.onFailure(retCode, retMsg);
				}
				StatisticsReporter.getInstance().report(mContext, "queryAnnouncement", startTime, retCode);
			}
		}.launch();
	}

	/**
	 * Sends only uid and ub; fetchPackageItemAuth interprets the gameplayerlist in the response.
	 */
	public static void queryGamePlayerAuth(String uid, String ubTb, final ResultCallback callback) {
		final long startTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ubTb);

		new ListenerBillingProvider(params) {
			@Override
			public String getUrl() {
				return "http://drm.example/egsb/game/gamePlayerAuth";
			}

			@Override
			public void onParsed(Object response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
				StatisticsReporter.getInstance().report(mContext, "gamePlayerAuth", startTime, "0");
			}

			@Override
			public void onError(String retCode, String retMsg) {
				if (callback != null) {
					callback.onFailure(retCode, retMsg);
				}
				StatisticsReporter.getInstance().report(mContext, "gamePlayerAuth", startTime, retCode);
			}
		}.launch();
	}

	/**
	 * Returns 2 for a known non-subscriber. For a subscriber it returns 1 when packageId is empty,
	 * when no ids are cached, or when the cached ids contain packageId; otherwise it returns 0.
	 * States 0 and 3 also give 0. The match is a substring test on the comma-joined ids from
	 * saveSubscribedPackages, so "200" matches "100,200".
	 */
	public static int getSubscribeState(String packageId) {
		if (getInstance() != null && getInstance().userInfo != null) {
			int authState = getInstance().authState;
			if (authState == 2) {
				return 2;
			}
			if (authState == 1) {
				XmlNode flag = getInstance().getSubscribeFlag();
				String fecthedIds = flag.get("packageid");
				if (TextUtils.isEmpty(packageId)) {
					return 1;
				}
				if (!TextUtils.isEmpty(fecthedIds) && !fecthedIds.contains(packageId)) {
					return 0;
				}
				return 1;
			}
			return 0;
		}

		return 0;
	}

	/**
	 * Reads the static instance directly rather than through getInstance, so an instance must
	 * already exist. Subscribers pass without spending anything. In states 0 and 3, each call that
	 * passes spends one of the cached uses. State 2 returns false whatever allowance remains.
	 */
	public static boolean isOrdered() {
		if (instance.authState == 1) {
			return true;
		}
		if ((3 == instance.authState || 0 == instance.authState)
				&& instance.isSubscribeAvailable()) {
			instance.consumeAvailableTime();
			return true;
		}

		return false;
	}

	/**
	 * Does nothing without an instance. Otherwise, after delayMilli on BillingManager's handler,
	 * it re-runs the auth check filtered by the cached package ids, or with an empty filter when
	 * none are cached.
	 */
	public static void refresh(int delayMilli) {
		if (instance != null) {
			BillingManager.getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					XmlNode flagNode = instance.getSubscribeFlag();
					if (flagNode != null && !TextUtils.isEmpty(flagNode.get("packageid"))) {
						instance.fetchSubscribeState(flagNode.get("packageid"));
					} else {
						instance.fetchSubscribeState("");
					}

				}
			}, delayMilli);
		}
	}

	private void showAnnouncement(XmlNode message) {
		AnnounceView view = new AnnounceView(mContext, message);
		view.showAnnounceDialog();
	}

	/**
	 * Starts by marking isUpdated false and taking the default package_subscribe_policy from the
	 * charge config. A spkr rule whose pkgid equals the package's packageid then overrides that
	 * default. Failing that, the node returned by findNode("spkr") supplies the policy. isUpdated
	 * becomes "true" only when rawData provided the policy.
	 */
	public void applyPolicy(XmlNode policy, XmlNode rawData) {
		XmlNode usr = BillingManager.getInstance().getChargeConfig();

		policy.set("isUpdated", "false");	//初始化为false
		policy.set("policy", usr.get("package_subscribe_policy"));	//获取默认的policy

		if (usr == null || policy == null || rawData == null) {
			return;
		}

		//特定政策
		XmlNode spkrules = rawData.findNode("spkrules");
		// A missing or childless spkrules node leaves the default policy in place with isUpdated
		// "false".
		if (spkrules == null || spkrules.isLeaf()) {
			//没有找到spkrules节点
			return;
		}
		
		//再获取到每个spkrules的下的spkr列表（即spkrule列表）
		List<XmlNode> spkrs = spkrules.getChildren();

		//找到对应的包ID，取出特定政策的cpolicy
		for (XmlNode spkr : spkrs) {
			if (spkr != null && policy.get("packageid").equals(spkr.get("pkgid"))) {
				//确定当前spkr内有pkgid
				policy.set("policy", spkr.get("cpolicy"));
				policy.set("isUpdated", "true");
				return;
			}
		}

		//循环完以后都没有找到，则使用默认政策
		XmlNode defsp = rawData.findNode("spkr");	//获取默认特定政策
		if (defsp != null) {
			policy.set("policy", defsp.get("cpolicy"));	//获取默认的cpolicy
			policy.set("isUpdated", "true");
		}
	}

	/**
	 * The stored flag must name a uid. When a user is known, that uid must equal the user's
	 * identityid, which is what saveSubscribedPackages writes. At least one use must also remain.
	 */
	public boolean isSubscribeAvailable() {
		XmlNode flagNode = getSubscribeFlag();
		if (flagNode != null && !TextUtils.isEmpty(flagNode.get("uid"))
				&& (userInfo == null || flagNode.get("uid").equals(userInfo.get("identityid")))) {
			if (getAvailableTimes() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each call reads the stored flag again and parses it, so changes from consumeAvailableTime
	 * are seen at once.
	 */
	public XmlNode getSubscribeFlag() {
		String flagString = DataStore.getInternalData(mContext, "package_subscribe_flag_" + Const.STORE_KEY_SUFFIX);
		return XmlDom.parseXml(flagString);
	}

	public XmlNode getPackageInfo() {
		return packageInfo;
	}

	public XmlNode getExtraInfo() {
		return extraInfo;
	}

	/**
	 * Fills flags on the user node from the player-auth response; getFiveState reads the flag it
	 * sets.
	 */
	public void fetchPackageItemAuth() {
		CommonUtils.log(TAG, "=getPackageItemAuth()");

		if (userInfo == null) {
			return;
		}

		queryGamePlayerAuth(userInfo.get("uid"), userInfo.get("ub"), new ResultCallback() {
			@Override
			public void onSuccess(Object info) {

				CommonUtils.log(TAG, "package auth Success");

				XmlNode dom = (XmlNode) info;
				XmlNode gameplayerlist = dom.findNode("gameplayerlist");
				if (gameplayerlist == null) {
					// A missing gameplayerlist is sent to this callback's own onFailure, which
					// only logs.
					onFailure("-1", "no palyer list");
					return;
				}
				List<XmlNode> players = gameplayerlist.getChildren();
				for (XmlNode player : players) {
					// Only the player with this fixed package id sets subscribe_state_5, to "1" or
					// "0" according to its substatus.
					if ("500230544000".equals(player.get("packageid"))) {
						CommonUtils.log(TAG, "save five package info");
						if ("1".equals(player.get("substatus"))) {
							userInfo.set("subscribe_state_5", "1");
						} else {
							userInfo.set("subscribe_state_5", "0");
						}
					}
					if ("1".equals(player.get("substatus"))) {
						userInfo.set("sub_0_5_member", "1");
					}
					// Boolean.valueOf is true only for "true", ignoring case. When several
					// unsubscribed push players appear, the last one's package id is kept in
					// Const.pushPackageId.
					if (Boolean.valueOf(player.get("ispush"))) {
						if ("1".equals(player.get("substatus"))) {
							userInfo.set("sub_0_5_member", "1");
						}else{
							Const.pushPackageId = player.get("packageid");
						}
					}

				}
			}

			@Override
			public void onFailure(String retCode, String retMsg) {
				CommonUtils.log(TAG, "package auth fail");
			}
		});
	}

	/**
	 * Replaces any earlier flag and resets the allowance to 30 uses. The ids are joined with
	 * commas, so ["a","b"] becomes "a,b", and a null or empty list stores "". The uid written is
	 * the user's identityid.
	 */
	public void saveSubscribedPackages(List<String> ids) {
		XmlNode responseNode = new XmlNode("subscribeauthresponse", "");
		responseNode.set("uid", userInfo.get("identityid"));
		//多个ID以逗号分隔
		StringBuffer sb = new StringBuffer("");
		if (ids != null && ids.size() > 0) {
			int size = ids.size();
			for (int i = 0; i < size; i++) {
				sb.append(ids.get(i));
				if (i < size - 1) {
					sb.append(",");
				}
			}
		}
		responseNode.set("packageid", sb.toString());
		responseNode.set("availabletimes", "30");

		DataStore.setInternalData(mContext, "package_subscribe_flag_" + Const.STORE_KEY_SUFFIX,
				XmlDom.toXmlString(responseNode, false));
	}

	public void setAuthState(int state) {
		authState = state;
	}

	/**
	 * Sends a GET carrying action for the given package. Without a user it returns before sending
	 * and never calls the callback.
	 */
	public void disportPackage(String packageId, String action, final ResultCallback callback) {
		final XmlNode usr = userInfo;
		if (usr == null) {
			return;
		}
		final long startTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("uid", usr.get("uid"));
		params.put("ub", usr.get("ub"));
		params.put("packageId", packageId);
		params.put("channelId", BillingManager.getInstance().getGameInfo().get("usr-tb-chid"));
		params.put("contentId", BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
		params.put("action", action);

		new ListenerBillingProvider(params) {
			@Override
			public String getUrl() {
				return "http://drm.example/egsb/market/disportPackage";
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onParsed(Object response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
				StatisticsReporter.getInstance().report(mContext, "disportPackage", startTime, "0");
			}

			@Override
			public void onError(String retCode, String retMsg) {
				if (callback != null) {
					callback.onFailure(retCode, retMsg);
				}
				StatisticsReporter.getInstance().report(mContext, "disportPackage", startTime, retCode);
			}
		}.launch();
	}

	/**
	 * Any exception while reading or applying the stored rule is printed and swallowed, leaving
	 * target as far as applyPolicy got.
	 */
	public void applyChargeRule(XmlNode target) {
		try {
			XmlNode dom = XmlDom.parseXml(DataStore.getInternalData(mContext, "charge_rule_" + Const.STORE_KEY_SUFFIX));
			applyPolicy(target, dom);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-applies the given rule document to the cached package; this does nothing while no package
	 * is cached.
	 */
	public void applyCurrentPolicy(XmlNode channel) {
		if (packageInfo != null) {
			applyPolicy(packageInfo, channel);
		}
	}

	public void setPackageInfo(XmlNode packageInfo) {
		// A null argument is ignored, so the previously cached package remains.
		if (packageInfo != null) {
			this.packageInfo = packageInfo;
			applyChargeRule(packageInfo);
		}
	}

	public void setUserInfo(XmlNode userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Maps subscribe_state_5 onto the same numbering as getSubscribeState: "1" gives 1, "0" gives
	 * 2, and unset gives 0.
	 */
	public static int getFiveState() {
		if (getInstance() != null && getInstance().userInfo != null) {
			if ("0".equals(getInstance().userInfo.get("subscribe_state_5"))) {
				return 2;
			} else if ("1".equals(getInstance().userInfo.get("subscribe_state_5"))) {
				return 1;
			}
		}
		return 0;
	}

	public void handleAnnouncementStatus(XmlNode circularresponse) {

		if (circularresponse != null) {
			CommonUtils.log(TAG, "status:" + circularresponse.get("status"));

			// A status of "0" means no announcement is shown.
			if (!"0".equals(circularresponse.get("status"))) {
				String xmlString = DataStore.readExternalData(mContext, Const.LAST_ANNOUNCE_TIME, true);
				CommonUtils.log(TAG, "entertainment:" + xmlString);
				if (TextUtils.isEmpty(xmlString)) {
					showAnnouncement(circularresponse);
					return;
				}
				// 距离上次记录的时间已超过 7 个间隔单位时再展示
				if (isExpired(7L * Const.ANNOUNCE_INTERVAL)) {
					showAnnouncement(circularresponse);
				}
			}
		}
	}

	public void setExtraInfo(XmlNode extraInfo) {
		this.extraInfo = extraInfo;
	}

	protected void fetchSubscribeState(String tid) {
		// Resetting first means the state stays 0 when there is no user or no credentials;
		// isOrdered then falls back to the cached allowance. The state also stays 0 until the
		// asynchronous response arrives.
		setAuthState(0);
		if (userInfo == null) {
			return;
		}

		String uid = userInfo.get("uid");
		String ub = userInfo.get("ub");
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(ub)) {
			return;
		}

		// Arguments in order: the content id from the channel config, a fixed channel id, tid as
		// the package filter, and "0" as gameId.
		checkSubscribeAuth(uid, ub, channelConfig.get("usr-tb-cid"), "40288000", tid, "0", new AuthCallback() {
			@Override
			public void onLoaded(List<XmlNode> authedItems, List<XmlNode> availableItems) {
				if (authedItems == null || authedItems.isEmpty()) {
					//未包月用户
					setAuthState(2);
				} else {
					setAuthState(1);
					//如果是包月用户，获取到包月用户的支付项ID，缓存在本地应用里
					List<String> fetchedIds = new ArrayList<String>();
					for (XmlNode node : authedItems) {
						fetchedIds.add(node.get("packageid"));
					}
					saveSubscribedPackages(fetchedIds);
				}

				if (availableItems != null && !availableItems.isEmpty()) {
					// The first subscribable package becomes the cached package, and
					// setPackageInfo merges the stored charge rule into it.
					setPackageInfo(availableItems.get(0));
				}
			}

			@Override
			public void onFailure(String retMsg) {
				setAuthState(3);
			}
		});
	}

	public String[] splitPackageIds(String allIds) {
		if (allIds == null || !allIds.contains("@@")) {
			return null;
		}
		return allIds.split("@@");
	}

	public void queryAnnouncementByType(String type) {
		if (userInfo == null) {
			return;
		}
		// Failures are ignored. A response that is not an XmlNode, or that lacks circularresponse,
		// does nothing; the status is only logged before handleAnnouncementStatus decides whether
		// to show the announcement.
		queryAnnouncement(userInfo.get("uid"), userInfo.get("ub"), type, new ResultCallback() {
			@Override
			public void onSuccess(Object info) {
				String status = null;
				if (info instanceof XmlNode) {
					XmlNode dom = (XmlNode) info;
					XmlNode circularresponse = dom.findNode("circularresponse");

					if (circularresponse != null) {
						status = circularresponse.get("status");
						CommonUtils.log(TAG, "公告页status:" + status);
						handleAnnouncementStatus(circularresponse);
					}

				}
			}

			@Override
			public void onFailure(String retCode, String retMsg) {
			}
		});
	}

	/**
	 * Receives the subscribed list first and the subscribable list second; either may be null.
	 */
	public abstract static class AuthCallback extends BaseCallback {

		public abstract void onLoaded(List<XmlNode> authedItems,
									  List<XmlNode> availableItems);
	}
}
