/*
 * Fetches a notification list through a one-off POST LeaderboardRequest. The callback receives the
 * whole XML response node, or the error code and description.
 */
package cn.cmgame.leaderboard.service;

import android.text.TextUtils;

import cn.cmgame.leaderboard.request.LeaderboardRequest;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.XmlNode;

public class NotifyApi {
	/**
	 * 获取某类型某状态的通知列表
	 * 
	 * @param type
	 *            通知类型
	 * @param action
	 *            状态，为空时不传
	 * @param callback
	 */
	public static void fetchNotifyList(final String type,final String action,
			final ResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		// A null or empty action is left out, so only type is sent.
		if (!TextUtils.isEmpty(action)) {
			params.put("action", action);
		}
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onParsed(Object o) {
				if (callback != null && o instanceof XmlNode) {
					try {
						XmlNode res = (XmlNode) o;
						callback.onResult(res);
					} catch (Exception e) {
						// An exception thrown by the callback itself is printed and swallowed, so
						// the caller gets no onError for it.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onError(code, description);
				}
			}

			@Override
			public String getPath() {
				return "/op/message/notify_list";
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}

			// Repeats the base class's false, so these responses are not cached either.
			@Override
			public boolean shouldCache() {
				return false;
			}

		}.launch();
	}
}
