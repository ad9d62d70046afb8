/*
 * Entry point for leaderboards. initializeLeaderboard stores the pay code, game id and trans id in
 * LeaderboardConfig and creates the instance. showLeaderboard posts to the billing handler and
 * opens the rank dialog only for a logged-in user. commitScore submits a score through ScoreApi.
 */
package cn.cmgame.leaderboard.core;

import android.app.Activity;
import android.content.Context;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.leaderboard.adapter.LeaderboardConfig;
import cn.cmgame.leaderboard.api.GameLeaderboard;
import cn.cmgame.leaderboard.service.ScoreApi;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;

public class LeaderboardManager {
	private static LeaderboardManager instance;

	/**
	 * Does nothing before initializeLeaderboard has run. With no charge item it shows a
	 * login-needed toast instead of the dialog, and any exception is printed.
	 */
	public static void showLeaderboard(final Context context) {
		BillingManager.getHandler().post(new Runnable() {

			@Override
			public void run() {
				// 显示排行榜
				try {
					if (getInstance() != null) {
						if (!getInstance().isLoggedIn()) {
							Utils.showToast(context,
									ResourceUtil.getString("gc_leaderboard_login_need"));
							return;
						} else {
							new LeaderboardDialog(context).showRankDialog();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Always submits to leaderboard id "0", and the callback receives the outcome.
	 */
	public static void commitScore(final Context context, final long score, final GameLeaderboard.ISimpleCallback callback) {
		ScoreApi.submitScore("0", score, callback);
	}

	public static LeaderboardManager getInstance() {
		return instance;
	}
	/**
	 * Being logged in is taken to mean that BillingManager has a current charge item.
	 */
	private boolean isLoggedIn() {
		return BillingManager.getCurrentChargeItem() != null;
	}

	public static void initializeLeaderboard(Activity activity, String payCode, String gameId,
			String transId) {
		instance = new LeaderboardManager();
		// transId is stored as the app id.
		LeaderboardConfig.APP_ID = transId;
		LeaderboardConfig.PAY_CODE = payCode;
		LeaderboardConfig.GAME_ID = gameId;
	}

}
