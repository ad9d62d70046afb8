/*
 * Each dispatch runs HttpRequest.execute on a pooled background thread. All dispatchers share one
 * lazily built client, and each dispatcher supplies the default Handler that requests post their
 * results to. The client sends http through plain sockets and https through TlsSocketFactory,
 * which connects, completes the handshake and checks the host name before handing the socket over.
 */
package cn.cmgame.sdk.net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Runs requests off the UI thread through one shared HTTP client and posts their results to
 * the handler. The client takes the system's proxy settings (http.proxyHost/proxyPort and the
 * https ones). Its https sockets come from the platform's default SSL socket factory and host
 * name verifier, not from HttpClient's own SSL classes, which some platforms replace with
 * older ones of the same name.
 */
public class RequestDispatcher {

	/**
	 * Cached pool: threads are created as needed and reused when idle, so concurrent requests do
	 * not queue behind each other.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	private static CloseableHttpClient client;

	private final Handler handler;

	public RequestDispatcher(Handler handler) {
		// Without a handler, results are delivered on the main thread.
		this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Synchronized so that racing first requests build only one client; nothing here closes or
	 * rebuilds it.
	 */
	static synchronized CloseableHttpClient getClient() {
		if (client == null) {
			PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new TlsSocketFactory()).build());
			// At most 10 open connections to one host. Further requests to it wait, up to the
			// connection-request timeout HttpRequest sets, for a free one.
			connections.setDefaultMaxPerRoute(10);
			client = HttpClientBuilder.create().useSystemProperties().setConnectionManager(connections).build();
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

	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (local != null) {
				sock.bind(local);
			}
			sock.connect(remote, timeout);
			// The TCP connection is made first so the timeout applies to it; TLS is then layered
			// on the connected socket.
			return createLayeredSocket(sock, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			// With autoClose true, closing the TLS socket also closes the plain socket beneath it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
					target, port, true);
			// The handshake runs before verification so the session holds the server certificate.
			// A host name mismatch closes the socket and throws, which HttpRequest.execute reports
			// to onError as status -1.
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
			}
			return ssl;
		}
	}
}
