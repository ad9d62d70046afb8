package cn.cmgame.sdk.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Runs requests off the UI thread through one shared HTTP client and posts their results to
 * the handler. The client takes the system's proxy settings (http.proxyHost/proxyPort and the
 * https ones).
 */
public class RequestDispatcher {

	private static ExecutorService executor = Executors.newCachedThreadPool();

	private static CloseableHttpClient client;

	private final Handler handler;

	public RequestDispatcher(Handler handler) {
		this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	public Handler getHandler() {
		return handler;
	}

	static synchronized CloseableHttpClient getClient() {
		if (client == null) {
			client = HttpClientBuilder.create().useSystemProperties().build();
		}
		return client;
	}

	public void dispatch(final HttpRequest request) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				request.execute(getClient());
			}
		});
	}
}
