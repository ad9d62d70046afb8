package cn.cmgame.sdk.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

import cn.cmgame.sdk.net.HttpRequest;
import cn.cmgame.sdk.net.RequestDispatcher;
import cn.cmgame.sdk.util.Config;
import cn.cmgame.sdk.util.Messages;
import cn.cmgame.sdk.util.ParamKeys;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlDom;
import cn.cmgame.sdk.util.XmlNode;

/**
 * Request whose answer is XML (or "key=value" lines), parsed into an XmlNode. The node goes to
 * onParsed and from there to onSuccess; an HTTP error, a body that does not parse or a request
 * that could not be sent goes to onError and from there to onFailure.
 */
public class XmlRequest extends HttpRequest {

	public XmlRequest(Context context, RequestDispatcher dispatcher) {
		this(context, dispatcher, null);
	}

	public XmlRequest(Context context, RequestDispatcher dispatcher, RequestParams params) {
		super(context, dispatcher, params);
		TAG = "XmlRequest";
	}

	/** Whether the platform, SDK version and model go with the params. */
	public boolean includeDeviceInfo() {
		return true;
	}

	/** Whether the user's uid and token go in the headers. */
	public boolean useUserHeaders() {
		return false;
	}

	public String getUid() {
		return null;
	}

	public String getUserToken() {
		return null;
	}

	/** Whether the answer may be taken from a cache; when not, the request says no-cache. */
	public boolean shouldCache() {
		return true;
	}

	/** Header carrying the signing key; the request is signed when this and signature() are given. */
	public String key() {
		return null;
	}

	/** Header carrying the signature. */
	public String signature() {
		return null;
	}

	@Override
	protected RequestParams buildParams() {
		RequestParams all = super.buildParams();
		if (includeDeviceInfo()) {
			all.put(ParamKeys.PLATFORM, Config.PLATFORM);
			all.put(ParamKeys.SDK_VERSION, Config.SDK_VERSION_NAME);
			all.put(ParamKeys.API_VERSION, Config.VERSION);
			all.put(ParamKeys.MODEL, Build.MODEL);
		}
		return all;
	}

	@Override
	protected void addHeaders(HttpRequestBase request, String path, RequestParams params) {
		if (useUserHeaders()) {
			request.addHeader(ParamKeys.UID, getUid());
			request.addHeader(ParamKeys.UB, getUserToken());
		}
		if (!shouldCache()) {
			request.addHeader("Cache-Control", "no-cache");
		}
		if (key() != null && signature() != null && !TextUtils.isEmpty(Config.appKeyPrefix)) {
			RequestSigner signer = new RequestSigner(Config.APP_ID, Config.appKeyPrefix);
			request.addHeader(key(), signer.getKey());
			request.addHeader(signature(), signer.sign(getMethod(), path, params));
		}
	}

	@Override
	public void onResponse(int statusCode, byte[] body, Header[] headers) {
		if (statusCode / 100 != 2) {
			onError(String.valueOf(statusCode), errorMessage(statusCode));
			return;
		}
		String text = new String(body).trim();
		XmlNode node = null;
		if (text.startsWith("<")) {
			node = XmlDom.parseXml(text);
		} else if (text.length() > 0) {
			node = XmlDom.parseResponse(text);
		}
		if (node != null && !TextUtils.isEmpty(node.get("hret")) && !"0".equals(node.get("hret"))) {
			// The portal's "hRet=<code>" lines report a refused request.
			onError(node.get("hret"), text);
		} else if (node != null) {
			onParsed(node);
		} else {
			onError("-1", Messages.REQUEST_FAILED);
		}
	}

	@Override
	public void onParsed(Object result) {
		onSuccess(result);
	}

	@Override
	public void onError(String code, String message) {
		onFailure(code, message);
	}

	public void onSuccess(Object result) {
		Utils.log(TAG, "onSuccess " + result);
	}

	public void onFailure(String code, String message) {
		Utils.log(TAG, "onFailure " + code + " " + message);
	}
}
