/*
 * Sends data-plan requests through ListenerBillingProvider: each static method packs its arguments
 * into RequestParams, builds an anonymous provider that names the endpoint and the two result
 * hooks, and calls launch(). Both result hooks pass the result to the caller's callback when one
 * is given. They then report the call to StatisticsReporter with the start time taken before the
 * request, using "0" on success and the server's result code on failure.
 */
package cn.cmgame.billing.internal;

import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.util.StatisticsReporter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;

public class DataPlan {
	
	public static void orderDataPlan(String uid, String ub, String vcode, 
			String brandNum, String cityNum, String openUserId, String bizId, String oprType, final ResultCallback callback)
	{
		// Taken before the request is built, so the statistics report gets the moment the call
		// began, not the moment the answer arrived.
		final long requestTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);
		params.put("vcode", vcode);
		params.put("brandNum", brandNum);
		params.put("cityNum", cityNum);
		params.put("openUserId", openUserId);
		params.put("bizId", bizId);
		params.put("oprType", oprType);
		
		new ListenerBillingProvider(params) {
			
			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/dataPlan/orderDataPlan";
			}
			
			@Override
			public void onSuccess(Object data) {
				if (callback != null) {
					callback.onSuccess(data);
				}
				StatisticsReporter.getInstance().report(mContext, "orderDataPlan", requestTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				if (callback != null) {
					callback.onFailure(resultCode, message);
				}
				StatisticsReporter.getInstance().report(mContext, "orderDataPlan", requestTime, resultCode);
			}
		}.launch();
	}
	
	public static void queryUserDataPlan(String uid, String ub, final String type, final ResultCallback callback) {
		final long requestTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);
		
		new ListenerBillingProvider(params) {
			
			@Override
			public String getUrl() {
				return "http://drm.cmgame.com/egsb/dataPlan/userDataPlan";
			}
			
			@Override
			public RequestParams getExtraParams() {
				RequestParams params = new RequestParams();
				params.put("type", type);
				return params;
			}
			
			@Override
			public void onSuccess(Object data) {
				if (callback != null) {
					callback.onSuccess(data);
				}
				StatisticsReporter.getInstance().report(mContext, "userDataPlan", requestTime, "0");
			}
			
			@Override
			public void onFailure(String resultCode, String message) {
				if (callback != null) {
					callback.onFailure(resultCode, message);
				}
				StatisticsReporter.getInstance().report(mContext, "userDataPlan", requestTime, resultCode);
			}
		}.launch();
	}
}
