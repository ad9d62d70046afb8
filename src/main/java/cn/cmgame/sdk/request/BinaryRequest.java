package cn.cmgame.sdk.request;

import android.os.Handler;

import org.apache.http.Header;

import cn.cmgame.sdk.net.HttpRequest;
import cn.cmgame.sdk.net.RequestDispatcher;
import cn.cmgame.sdk.util.Utils;

/**
 * Request for a file: the body goes to onSuccess on the given handler; an HTTP error or a
 * request that could not be sent goes to onFailure with the status (-1 when none came).
 */
public class BinaryRequest extends HttpRequest {

	public BinaryRequest(Handler handler, RequestDispatcher dispatcher) {
		super(null, dispatcher, null);
		TAG = "BinaryRequest";
		if (handler != null) {
			this.handler = handler;
		}
	}

	@Override
	protected void onResponse(int statusCode, byte[] body, Header[] headers) {
		if (statusCode / 100 == 2) {
			onSuccess(body, headers);
		} else {
			onFailure(statusCode, errorMessage(statusCode));
		}
	}

	@Override
	public void onError(String status, String msg) {
		onFailure(Integer.parseInt(status), msg);
	}

	protected void onSuccess(byte[] body, Header[] headers) {
	}

	public void onFailure(int code, String msg) {
		Utils.log(TAG, "onFailure " + code + " " + msg);
	}
}
