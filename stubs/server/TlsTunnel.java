package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the HTTPS side of the SDK's servers (push messages, redeem codes): the HTTPS
 * proxy the client tunnels through (CONNECT), ending in a loopback HTTPS server that answers with
 * the same endpoints as the plain stand-in. Its certificate, for *.billing.example, is made with
 * the JDK's keytool once per run and set as the trust store, so the client's system TLS accepts it.
 */
class TlsTunnel {
	private static final String PASS = "stubpass";
	private static File keystore;

	/** Starts the tunnel and the HTTPS server for the stand-in; returns the tunnel's port. */
	static int start(StubServer stub) throws IOException {
		try {
			SSLContext ssl = SSLContext.getInstance("TLS");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore())) {
				ks.load(in, PASS.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS.toCharArray());
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", stub::handle);
			https.start();
			final int target = https.getAddress().getPort();
			final ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread accept = new Thread(() -> {
				while (true) {
					try {
						Socket client = tunnel.accept();
						new Thread(() -> connect(client, target)).start();
					} catch (IOException e) {
						return;
					}
				}
			}, "stub-tls-tunnel");
			accept.setDaemon(true);
			accept.start();
			return tunnel.getLocalPort();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static synchronized File keystore() throws IOException, InterruptedException {
		String made = System.getProperty("stub.tls.keystore");
		if (keystore == null && made != null) {
			// made by an earlier class loader in this run: the JVM's TLS may already trust it
			keystore = new File(made);
		}
		if (keystore == null) {
			File f = File.createTempFile("stub-tls", ".p12");
			f.delete();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize",
					"2048", "-validity", "3650", "-dname", "CN=billing.example", "-ext",
					"SAN=dns:push.billing.example,dns:drm.billing.example,dns:billing.example", "-keystore",
					f.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			f.deleteOnExit();
			keystore = f;
			System.setProperty("stub.tls.keystore", f.getPath());
			System.setProperty("javax.net.ssl.trustStore", f.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASS);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		return keystore;
	}

	/** Answers the client's CONNECT and pumps the bytes both ways to the HTTPS server. */
	private static void connect(Socket client, int target) {
		try (Socket c = client; Socket server = new Socket("127.0.0.1", target)) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			int b;
			while ((b = in.read()) >= 0) {
				head.append((char) b);
				if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
					break;
				}
			}
			OutputStream out = c.getOutputStream();
			if (!head.toString().startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			Thread up = new Thread(() -> pump(in, server));
			up.start();
			pump(server.getInputStream(), c);
			up.join();
		} catch (IOException | InterruptedException e) {
			// the client or the server closed the connection
		}
	}

	private static void pump(InputStream from, Socket to) {
		byte[] buf = new byte[8192];
		int n;
		try {
			OutputStream out = to.getOutputStream();
			while ((n = from.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// closed
		}
	}
}
