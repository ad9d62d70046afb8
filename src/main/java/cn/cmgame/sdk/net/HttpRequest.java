package cn.cmgame.sdk.net;

import android.content.Context;
import android.os.Handler;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.Config;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Messages;
import cn.cmgame.sdk.util.Utils;

/**
 * One HTTP request: GET or POST to getUrl() with the params (in the query, or in the body when
 * usesPost()), sent by the dispatcher off the UI thread. The answer comes back on the handler
 * through onResponse; by default a 2xx body goes to onParsed as text and anything else, or a
 * request that could not be sent, to onError.
 */
public abstract class HttpRequest {

	public String TAG = "HttpRequest";

	protected Context mContext;

	protected RequestDispatcher dispatcher;

	protected RequestParams params;

	protected Handler handler;

	public HttpRequest(Context context, RequestDispatcher dispatcher, RequestParams params) {
		this.mContext = context;
		this.dispatcher = dispatcher;
		this.params = params;
		this.handler = dispatcher.getHandler();
	}

	public String getMethod() {
		return Config.METHOD_GET;
	}

	public String getPath() {
		return "";
	}

	public String getUrl() {
		return Config.BASE_URL + getPath();
	}

	public long getTimeout() {
		return 30 * 1000;
	}

	/** A body sent as is (the params then go in the query). */
	public String getRequestBody() {
		return null;
	}

	public RequestParams getExtraParams() {
		return null;
	}

	public boolean usesPost() {
		return Config.METHOD_POST.equals(getMethod());
	}

	public void launch() {
		dispatcher.dispatch(this);
	}

	/** The params sent: the given ones, then the extra ones. */
	protected RequestParams buildParams() {
		RequestParams all = params != null ? new RequestParams(params) : new RequestParams();
		RequestParams extra = getExtraParams();
		if (extra != null) {
			all.getPairs().addAll(extra.getPairs());
		}
		return all;
	}

	/** Adds the headers this request needs; path and params are what is sent. */
	protected void addHeaders(HttpRequestBase request, String path, RequestParams params) {
	}

	protected void onResponse(int statusCode, byte[] body, Header[] headers) {
		if (statusCode / 100 == 2) {
			onParsed(new String(body));
		} else {
			onError(String.valueOf(statusCode), errorMessage(statusCode));
		}
	}

	/** The message of an HTTP error status. */
	protected static String errorMessage(int statusCode) {
		return statusCode == 404 ? Messages.URL_NOT_FOUND : Messages.REQUEST_FAILED;
	}

	public void onParsed(Object result) {
	}

	public void onError(String status, String msg) {
		Utils.log(TAG, "onError " + status + " " + msg);
	}

	void execute(CloseableHttpClient client) {
		try {
			RequestParams all = buildParams();
			String body = getRequestBody();
			String url = getUrl();
			boolean post = Config.METHOD_POST.equals(getMethod());
			List<NameValuePair> pairs = all.getPairs();
			if (!pairs.isEmpty() && (!usesPost() || body != null)) {
				url += (url.endsWith("?") || url.endsWith("&")) ? "" : (url.indexOf('?') < 0 ? "?" : "&");
				url += URLEncodedUtils.format(pairs, Config.CHARSET);
			}
			HttpRequestBase request;
			if (post) {
				HttpPost httpPost = new HttpPost(url);
				if (body != null) {
					httpPost.setEntity(new StringEntity(body, Config.CHARSET));
				} else if (usesPost()) {
					httpPost.setEntity(new UrlEncodedFormEntity(pairs, Config.CHARSET));
				}
				request = httpPost;
			} else {
				request = new HttpGet(url);
			}
			int timeout = (int) getTimeout();
			RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(timeout)
					.setSocketTimeout(timeout).setConnectionRequestTimeout(timeout);
			if (DeviceInfo.isProxy()) {
				// CMWAP reaches the net only through the operator's gateway.
				config.setProxy(new HttpHost(Config.TEST_HOST, 80));
			}
			request.setConfig(config.build());
			addHeaders(request, URI.create(url).getPath(), all);
			Utils.log(TAG, getMethod() + " " + url);
			HttpResponse response = client.execute(request);
			final int status = response.getStatusLine().getStatusCode();
			final byte[] data = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
			final Header[] headers = response.getAllHeaders();
			EntityUtils.consumeQuietly(response.getEntity());
			deliver(new Runnable() {

				@Override
				public void run() {
					onResponse(status, data, headers);
				}
			});
		} catch (final Exception e) {
			Utils.log(TAG, "request failed: " + e);
			deliver(new Runnable() {

				@Override
				public void run() {
					onError("-1", e instanceof SocketTimeoutException ? Messages.REQUEST_TIMEOUT : Messages.REQUEST_FAILED);
				}
			});
		}
	}

	private void deliver(Runnable r) {
		handler.post(r);
	}
}
