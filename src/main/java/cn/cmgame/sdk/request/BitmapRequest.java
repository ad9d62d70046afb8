package cn.cmgame.sdk.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import org.apache.http.Header;

import cn.cmgame.sdk.net.HttpRequest;
import cn.cmgame.sdk.net.RequestDispatcher;
import cn.cmgame.sdk.util.Messages;
import cn.cmgame.sdk.util.Utils;

/**
 * Request for a picture: the decoded bitmap goes to onBitmap with the response headers. An HTTP
 * error or a request that could not be sent goes to onServerError, and from there, as an
 * undecodable picture does, to onFailure.
 */
public class BitmapRequest extends HttpRequest {

	public BitmapRequest(Context context, RequestDispatcher dispatcher) {
		super(context, dispatcher, null);
		TAG = "BitmapRequest";
	}

	public BitmapRequest(Context context, Handler handler) {
		this(context, new RequestDispatcher(handler));
	}

	@Override
	protected void onResponse(int statusCode, byte[] body, Header[] headers) {
		if (statusCode / 100 != 2) {
			onServerError(statusCode, errorMessage(statusCode));
			return;
		}
		Bitmap bitmap = Utils.decodeBitmap(body);
		if (bitmap != null) {
			onBitmap(bitmap, headers);
		} else {
			onFailure(Messages.IMAGE_DECODE_ERROR);
		}
	}

	@Override
	public void onError(String status, String msg) {
		onServerError(Integer.parseInt(status), msg);
	}

	public void onServerError(int statusCode, String errorInfo) {
		onFailure(errorInfo);
	}

	public void onBitmap(Bitmap bitmap, Header[] headers) {
	}

	public void onFailure(String message) {
		Utils.log(TAG, "onFailure " + message);
	}
}
