/*
 * Exercises XmlRequest and BitmapRequest against StubServer over loopback, with results posted to
 * the main looper by RequestDispatcher or by a Handler on that looper. Each request writes its
 * outcome into a slot of got or of a local array. await runs the looper until no slot is null, and
 * then the assertions compare the slots. The tests cover both callback name pairs
 * (onSuccess/onFailure and onResult/onError), XML and key=value answers, a throwing handler and a
 * path with no handler. idleUntil and await are public static so other tests can reuse them.
 */
package cn.cmgame.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.net.RequestDispatcher;
import cn.cmgame.sdk.request.BitmapRequest;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.request.XmlRequest;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;
import server.StubServer;

/** Requests through the SDK's HTTP client to the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	private StubServer server;
	private Context context;
	private RequestDispatcher dispatcher;
	/**
	 * Holds one slot per outcome in the first test: 0 is the user answer, 1 the order answer, and
	 * 2 and 3 the two error paths. await returns only when all four are non-null.
	 */
	private final Object[] got = new Object[4];

	@Before
	public void start() throws Exception {
		server = StubServer.start();
		context = RuntimeEnvironment.getApplication();
		// The dispatcher delivers on the main looper, so results arrive only while a test idles
		// it.
		dispatcher = new RequestDispatcher(new Handler(Looper.getMainLooper()));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Runs the main looper (where results come back) until done, for at most 10 s. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Returns without failing after 10 s even if done never holds. Callers then fail on their
		// own assertions.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until every slot is filled. */
	public static void await(final Object[] slots) throws InterruptedException {
		// Arrays.asList is a view over the same array, so slots filled later by callbacks show up
		// on each check.
		idleUntil(() -> !Arrays.asList(slots).contains(null));
	}

	/**
	 * Builds a POST XmlRequest to path under the egsb base URL. Its onSuccess stores the parsed
	 * data, and its onFailure stores "code:message" in the given slot.
	 */
	private XmlRequest request(final String path, RequestParams params, final int slot) {
		return new XmlRequest(context, dispatcher, params) {
			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public String getUrl() {
				return "http://billing.example/egsb/" + path;
			}

			@Override
			public void onSuccess(Object data) {
				got[slot] = data;
			}

			@Override
			public void onFailure(String code, String message) {
				got[slot] = code + ":" + message;
			}
		};
	}

	@Test
	public void parsedAnswerAndErrorsReachEitherNamePair() throws Exception {
		// Echoes the name back inside XML and escapes & so the body stays well formed. The test
		// then expects to read 张三 & co unescaped from the parsed node.
		server.on("/egsb/user", r -> "<response><status>0</status><name>" + r.param("name").replace("&", "&amp;") + "</name></response>");
		// Answers as key=value pairs separated by CR. The assertion reads transactionId back under
		// the lowercase key transactionid.
		server.on("/egsb/order", r -> "hRet=0\rtransactionId=" + r.param("id"));
		// A handler that throws makes the server answer with an error. The request side is
		// expected to report code 500 with its generic failure message.
		server.on("/egsb/broken", r -> {
			throw new IllegalStateException("down");
		});
		RequestParams params = new RequestParams();
		params.put("name", "张三 & co");
		// onSuccess override: the XML answer as an XmlNode.
		request("user", params, 0).launch();
		// Passed on to a callback overriding only onResult (as RechargeModeView's callbacks are).
		final ResultCallback onResult = new ResultCallback() {
			@Override
			public void onResult(Object o) {
				got[1] = o;
			}

			@Override
			public void onError(String code, String message) {
				got[3] = code + ":" + message;
			}
		};
		RequestParams order = new RequestParams();
		order.put("id", "T42");
		// There is no getMethod override, so this request goes out as GET, as the last assertion
		// checks. Its onSuccess forwards to the ResultCallback's onSuccess, which must reach the
		// onResult override to fill slot 1.
		new XmlRequest(context, dispatcher, order) {
			@Override
			public String getUrl() {
				return "http://billing.example/egsb/order";
			}

			@Override
			public void onSuccess(Object data) {
				onResult.onSuccess(data);
			}
		}.launch();
		// A server error: onFailure override, and onError override passing to onFailure's twin.
		request("broken", null, 2).launch();
		// Overrides onError rather than onFailure, and forwards to the ResultCallback's onFailure.
		// That call must reach its onError override to fill slot 3.
		new XmlRequest(context, dispatcher) {
			@Override
			public String getUrl() {
				return "http://billing.example/egsb/broken";
			}

			@Override
			public void onError(String code, String message) {
				onResult.onFailure(code, message);
			}
		}.launch();
		await(got);

		XmlNode user = (XmlNode) got[0];
		assertEquals("张三 & co", user.get("name"));
		assertEquals("0", user.get("status"));
		assertEquals("T42", ((XmlNode) got[1]).get("transactionid"));
		assertEquals("500:请求失败，请稍后重试！", got[2]);
		assertEquals("500:请求失败，请稍后重试！", got[3]);
		assertEquals("GET", server.received("/egsb/order").get(0).method);
	}

	@Test
	public void bitmapRequestDeliversTheBitmap() throws Exception {
		// A blank 3x2 bitmap encoded as PNG. The server returns these bytes for 7.png, and the
		// decoded bitmap must keep that size.
		final byte[] png = Utils.bitmapToPngBytes(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
		server.on("/avatar/7.png", new StubServer.Endpoint() {
			public String answer(StubServer.Request r) {
				return "";
			}

			public byte[] bytes(StubServer.Request r) {
				return png;
			}
		});
		final Object[] result = new Object[2];
		// Built with a plain Handler on the main looper rather than the dispatcher, so both
		// constructors are covered.
		new BitmapRequest(context, new Handler(Looper.getMainLooper())) {
			@Override
			public String getUrl() {
				return "http://gamecenter.example/avatar/7.png";
			}

			@Override
			public void onBitmap(Bitmap bm, Header[] headers) {
				result[0] = bm;
			}
		}.launch();
		// No handler is registered for 8.png. The test expects onServerError with status 404 and
		// the not-found message.
		new BitmapRequest(context, dispatcher) {
			@Override
			public String getUrl() {
				return "http://gamecenter.example/avatar/8.png";
			}

			@Override
			public void onServerError(int status, String info) {
				result[1] = status + ":" + info;
			}
		}.launch();
		await(result);
		Bitmap bm = (Bitmap) result[0];
		assertNotNull(bm);
		assertEquals(3, bm.getWidth());
		assertEquals(2, bm.getHeight());
		assertEquals("404:请求地址没找到！", result[1]);
	}
}
