/*
 * Base request for the leaderboard, friend and notify calls. It binds to the billing app context
 * and HTTP client, sends user headers taken from the current charge item, and skips device info
 * and caching. buildUrl builds paths under the game.
 */
package cn.cmgame.leaderboard.request;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.request.XmlRequest;

public class LeaderboardRequest extends XmlRequest {

	public LeaderboardRequest() {
		super(BillingManager.getAppContext(), BillingManager.getHttpClient());
	}
	
	public LeaderboardRequest(RequestParams params) {
		super(BillingManager.getAppContext(), BillingManager.getHttpClient(),params);
	}

	@Override
	public boolean includeDeviceInfo() {
		return false;
	}


	/**
	 * Prefixes the tail with Const.APP_ID, e.g. the tail "leaderboards/" gives "/op/games/" +
	 * Const.APP_ID + "/leaderboards/".
	 */
	public String buildUrl(String tail) {
		return "/op/games/" + Const.APP_ID + "/" + tail;
	}
	
	@Override
	public boolean useUserHeaders() {
		return true;
	}
	
	/**
	 * Requires a current charge item. With none, get is called on null and throws, and
	 * getUserToken behaves the same way.
	 */
	@Override
	public String getUid() {
		return BillingManager.getCurrentChargeItem().get("identityid");
	}

	@Override
	public String getUserToken() {
		return BillingManager.getCurrentChargeItem().get("ub");
	}
	
	@Override
	public boolean usesPost() {
		return false;
	}
	
	@Override
	public boolean shouldCache() {
		return false;
	}

	/**
	 * Both methods return fixed literal names rather than computed values.
	 */
	@Override
	public String key() {
		return "X-OF-Key";
	}
	
	@Override
	public String signature() {
		return "X-OF-Signature";
	}
}
