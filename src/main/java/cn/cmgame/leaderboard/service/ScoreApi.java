/*
 * Score calls to the leaderboard server: fetching pages of high scores and friend scores, and
 * submitting a score. Each builds its parameters, then launches a one-off LeaderboardRequest whose
 * path buildUrl places under Const.APP_ID. The fetches pass the raw XML node to a ResultCallback.
 * Submission hands the message field, or the failure text, to a simple callback.
 */
package cn.cmgame.leaderboard.service;

import android.text.TextUtils;

import cn.cmgame.leaderboard.api.GameLeaderboard;
import cn.cmgame.leaderboard.request.LeaderboardRequest;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.XmlNode;

public class ScoreApi {

	/**
	 * 获取高分榜
	 * 
	 * @param leaderboard_id
	 *            作为gameId传递，为空时不传
	 * @param pageIndex
	 *            页码
	 * @param pageSize
	 *            每页条数
	 * @param callback
	 */
	public static void fetchHighScores(String leaderboard_id, int pageIndex,
			int pageSize, final ResultCallback callback) {
		RequestParams params = new RequestParams();
		// The argument named leaderboard_id is sent as gameId and is left out when empty. The
		// leaderboard_id parameter itself is always "0".
		if (!TextUtils.isEmpty(leaderboard_id)) {
			params.put("gameId", leaderboard_id);
		}
		params.put("leaderboard_id", "0");
		// Board type and data span are fixed at "0" for every high score fetch.
		params.put("leaderboard_type", "0");
		params.put("data_span", "0");
		// Paging values are sent as decimal strings and are not range-checked, e.g. pageIndex 2
		// and pageSize 20 give pageNo "2" and pageSize "20".
		params.put("pageNo", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onParsed(Object o) {
				if (callback != null && o instanceof XmlNode) {
					callback.onResult(o);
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
				return buildUrl("leaderboards/high_scores");
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 
	 * POST/op/games/{gameid}/leaderboards/ 提交分数
	 * 
	 * @param leaderboard_id
	 *            排行榜ID
	 * @param score
	 *            分数
	 * @param callback
	 */
	public static void submitScore(String leaderboard_id, long score,
			final GameLeaderboard.ISimpleCallback callback) {
		RequestParams params = new RequestParams();
		// A null or empty id falls back to "0", which is the id LeaderboardManager.commitScore
		// always passes.
		if (TextUtils.isEmpty(leaderboard_id)) {
			params.put("leaderboard_id", "0");
		} else {
			params.put("leaderboard_id", leaderboard_id);
		}
		// The long score is sent as its decimal string, e.g. 1500 becomes "1500".
		params.put("score", String.valueOf(score));
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onParsed(Object o) {
				// A null or non-XmlNode response makes the cast or get throw. The catch turns that
				// into onError with code "-2", which passes only the description to onFailure.
				if (callback != null) {
					try {
						XmlNode res = (XmlNode) o;
						callback.onSuccess(res.get("message"));
					} catch (Exception e) {
						e.printStackTrace();
						onError("-2", "请求失败，请稍后重试！");
					}
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onFailure(description);
				}
			}

			@Override
			public String getPath() {
				return buildUrl("leaderboards/");
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 好友成绩
	 * 
	 * @param leaderboard_id
	 *            作为gameId传递，为空时不传
	 * @param pageIndex
	 *            页码
	 * @param pageSize
	 *            每页条数
	 * @param callback
	 */
	public static void fetchFriendScores(String leaderboard_id, int pageIndex,
			int pageSize, final ResultCallback callback) {
		RequestParams params = new RequestParams();
		// Uses the same gameId mapping as fetchHighScores, but sends no board type or data span.
		if (!TextUtils.isEmpty(leaderboard_id)) {
			params.put("gameId", leaderboard_id);
		}
		params.put("leaderboard_id", "0");
		params.put("pageNo", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onParsed(Object o) {
				if (callback != null && o instanceof XmlNode) {
					callback.onResult(o);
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
				return buildUrl("leaderboards/friends_scores");
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}
}
