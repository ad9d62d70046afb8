/*
 * Fetches recommended-game data and logos, and logs ad events. fetchGameList skips the network
 * while the stored "MILLIS" timestamp is recent. Otherwise it requests the game list, keeps at
 * most nine type "1" entries and the last type "2" entry, and stores their ids, the timestamp and
 * the ad URL in DataStore. It hands each kept node to cacheGameLogo, which downloads the logo and
 * passes the Bitmap to the dialog helper's cache. getDownloadUrl is a separate one-shot lookup
 * that returns a single field, and reportAdvEvent writes an event through EventLogger without any
 * request of its own.
 */
package cn.cmgame.billing.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.util.StatisticsReporter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.StringCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.Config;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.stats.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameRecommend {
	/**
	 * Cache key for the type "2" image's logo; fetchGameList also stores this same literal under
	 * "game_advs_id".
	 */
	public static final String ADVS_IMAG_DIR = "advs_imag";
	
	public static void getDownloadUrl(String gameId, String channelId, String clientPlatform, final StringCallback callback) {
		final long requestTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("gameId", gameId);
		params.put("channelId", channelId);
		params.put("ua", "HTC_Desire");
		params.put("clientPlatform", clientPlatform);
		new ListenerBillingProvider(params) {
			@Override
			public void onSuccess(Object data) {
				// Only the "downloadurl" child reaches the callback; if data is not an XmlNode the
				// callback is never called, yet the call is still reported as "0".
				if (callback != null && data instanceof XmlNode) {
					XmlNode response = (XmlNode) data;
					callback.onSuccess(response.get("downloadurl"));
				}
				StatisticsReporter.getInstance().report(mContext, "getDownloadUrl", requestTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				if (callback != null) {
					// StringCallback takes only the message, so the result code reaches the
					// statistics report alone.
					callback.onFailure(message);
				}
				StatisticsReporter.getInstance().report(mContext, "getDownloadUrl", requestTime, resultCode);
			}
			
			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/recommendGame/getDownloadUrl";
			}
		}.launch();
	}
	
	public static void reportAdvEvent(Context context, String eventId, String gameId, String position) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("eventType", "8");
		data.put("eventId", eventId);
		// A null gameId is sent as an empty string; the other values go in as given.
		data.put("gameId", gameId == null ? "" : gameId);
		data.put("position", position);
		EventLogger.logEvent(context, data, null);
	}
	
	private static boolean isGameListFresh(Context context) {
		String lastUpdateString = DataStore.getInternalData(context, "MILLIS");
		Long now = System.currentTimeMillis();
		// Fresh means a value is stored and is less than 60 × Config.ONE_DAY_MILLIS old. A missing
		// value makes the list stale, and a stored value that is not a number makes Long.valueOf
		// throw.
		return !TextUtils.isEmpty(lastUpdateString) && (now - Long.valueOf(lastUpdateString) < 60 * Config.ONE_DAY_MILLIS);
	}
	
	public static void fetchGameList(final Context context) {
		if (!isGameListFresh(context)) {
			final long requestTime = System.currentTimeMillis();
			RequestParams params = new RequestParams();
			params.put("ua", "HTC_Desire");
			params.put("clientPlatform", "03");
			params.put("channelId", "GH_DEFAULT");
			new ListenerBillingProvider(params) {
				@Override
				public void onSuccess(Object data) {
					// Assumes the provider delivers an XmlNode; a missing "gamelist" node becomes
					// a "-1" failure, so it is reported the same way as a failed request.
					XmlNode response = (XmlNode) data;
					XmlNode games = response.findNode("gamelist");
					if (games == null) {
						onFailure("-1", "no game list");
						return;
					}
					List<XmlNode> gameList = games.getChildren();
					List<XmlNode> recommendList = new ArrayList<XmlNode>();
					List<XmlNode> scrollGame = null;
					XmlNode imagGame = null;
					if (gameList != null && gameList.size() > 0) {
						for (XmlNode node : gameList) {
							String type = node.get("type");
							if ("1".equals(type)) {
								recommendList.add(node);
							} else if ("2".equals(type)) {
								imagGame = node;
							}
						}
						
						if (recommendList != null && recommendList.size() > 0) {
							// Keeps the first nine type "1" games in list order: with 12 entries,
							// entries 0 to 8 are used and the rest are dropped.
							if (recommendList.size() > 9)
								scrollGame = recommendList.subList(0, 9);
							else
								scrollGame = recommendList.subList(0, recommendList.size());
							String gameIds = "";
							for (XmlNode node : scrollGame) {
								// Joins the ids with "_" and no leading separator: ids 11, 12 and
								// 13 give "11_12_13".
								if (TextUtils.isEmpty(gameIds)) {
									gameIds = node.get("gameid");
								} else {
									gameIds += "_" + node.get("gameid");
								}
								cacheGameLogo(node);
							}
							
							// The timestamp is written only when at least one type "1" game
							// exists, so a response without one leaves the list stale and the next
							// call fetches again. The image game is kept only in that case too.
							DataStore.setInternalData(context, "MILLIS", System.currentTimeMillis()+"");
							DataStore.setInternalData(context, "game_ids", gameIds);
							if (imagGame != null) {
								cacheGameLogo(imagGame);
								DataStore.setInternalData(context, "game_advs_id", "advs_imag");
								DataStore.setInternalData(context, "game_advs_url", imagGame.get("url"));
							}
						}
					}
					StatisticsReporter.getInstance().report(mContext, "gameList", requestTime, "0");
				}
				
				@Override
				public void onFailure(String resultCode, String message) {
					StatisticsReporter.getInstance().report(mContext, "gameList", requestTime, resultCode);
				}
				
				@Override
				public String getUrl() {
					return "http://drm.cmgame.com/egsb/recommendGame/gameList";
				}
			}.launch();
		}
	}
	
	public static void cacheGameLogo(final XmlNode gameNode) {
		final String type = gameNode.get("type");
		String logoUrl = gameNode.get("logo");
		Utils.sendRequest(logoUrl, new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				Bitmap bitmap = (Bitmap) data;
				// Assumes the node has a "type"; fetchGameList passes only type "1" or "2" nodes,
				// so every type "2" logo is cached under the same ADVS_IMAG_DIR key.
				if (type.equals("1")) {
					BillingManager.getInstance().getDialogHelper().cacheLogo(bitmap, gameNode.get("gameid"));
				} else {
					BillingManager.getInstance().getDialogHelper().cacheLogo(bitmap, ADVS_IMAG_DIR);
				}
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
			}
		});
	}
}
