/*
 * Robolectric tests of the SDK's screens other than billing, each run against a fresh StubServer.
 * Its OtherEndpoints hold the games, share text, announcements, messages, plan usage and update
 * files served, and a test may change them before starting the SDK. setUp mounts the emulated SD
 * card, deletes the SDK's directory on it and releases DataStore, so files and fetch times from
 * earlier tests do not carry over. Views are found by walking the view tree from ShadowDialog's
 * latest dialog or a Navigator. idleUntil runs the main looper every 20 ms until a condition holds
 * or 30 seconds pass, so results arriving off the main thread get delivered.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.DataPlan;
import cn.cmgame.billing.internal.SubscribeManager;
import cn.cmgame.billing.ui.Navigator;
import cn.cmgame.billing.ui.TrafficDetailsView;
import cn.cmgame.billing.ui.TrafficPackageView;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.XmlNode;
import server.AccountEndpoints;
import server.OtherEndpoints;
import server.StubServer;

/**
 * The SDK's other views against the server stand-in: the exit dialog with the recommended games,
 * a game's details, sharing, announcements, data plans, push messages and the SDK update.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherViewsTest {
	private StubServer server;
	/**
	 * Read from OtherEndpoints.last straight after StubServer.start() in setUp, so those two lines
	 * must stay in that order.
	 */
	private OtherEndpoints other;
	private Activity activity;
	/**
	 * exitCallback adds "cancel" or "confirm" here each time it fires, in firing order, across
	 * every exit dialog a test opens.
	 */
	private final List<String> exits = new ArrayList<String>();
	private final GameInterface.GameExitCallback exitCallback = new GameInterface.GameExitCallback() {
		public void onConfirmExit() {
			exits.add("confirm");
		}

		public void onCancelExit() {
			exits.add("cancel");
		}
	};

	@Before
	public void setUp() throws Exception {
		// The card is marked mounted before the directory is deleted and the SDK starts, so both
		// see external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a fresh SD card: no messages shown, no fetch times, no downloads from earlier tests
		delete(new File(Environment.getExternalStorageDirectory(), "Download/data/cn.cmgame.sdk"));
		// and no stores kept open by an earlier test (their list's fetch time)
		DataStore.release();
		server = StubServer.start();
		other = OtherEndpoints.last;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// answers still on their way are taken here, while the SDK is up
		idle(300);
		GameInterface.exitApp();
		server.stop();
	}

	/** Starts the SDK and waits for the recommended games' logos. */
	private void initialize() throws Exception {
		GameInterface.initializeApp(activity);
		// Finishes once the SDK holds as many game icons as the server lists games; if fewer ever
		// arrive, idleUntil fails after 30 seconds.
		idleUntil(() -> BillingManager.getInstance().getDialogHelper().getGameIcons().size() == other.games.size());
	}

	@Test
	public void exitListsTheGamesAndReportsConfirmAndCancel() throws Exception {
		initialize();
		GameInterface.exit(activity, exitCallback);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("five recommended games and the ad", 6, games(exit));
		// laid out for the host's 854x480 screen: nine tenths of its width
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(768, ((ViewGroup) exit.findViewById(android.R.id.content)).getChildAt(0).getWidth());

		// 返回 fires onCancelExit and closes the dialog; 退出 on a second exit dialog fires
		// onConfirmExit, which gives the order checked below.
		click(exit, "返回");
		assertFalse(exit.isShowing());
		GameInterface.exit(activity, exitCallback);
		click(ShadowDialog.getLatestDialog(), "退出");
		assertEquals("[cancel, confirm]", exits.toString());

		// A new start while the list is fresh shows the logos kept on storage.
		GameInterface.initializeApp(activity);
		GameInterface.exit(activity, exitCallback);
		assertEquals(6, games(ShadowDialog.getLatestDialog()));
	}

	/** How many of the stand-in's games the dialog shows, by their logos' colours. */
	private int games(Dialog exit) {
		List<ImageView> icons = find(exit.getWindow().getDecorView(), ImageView.class);
		int shown = 0;
		for (OtherEndpoints.Game g : other.games) {
			for (ImageView icon : icons) {
				if (color(icon.getDrawable()) == g.color) {
					shown++;
					break;
				}
			}
		}
		return shown;
	}

	@Test
	public void exitShowsAtMostNineGames() throws Exception {
		// Adds games 6 to 10 with distinct logo colours: i=6 gives 0xff000000 | 0x606060 =
		// 0xff606060, and i=10 gives 0xffa0a0a0.
		for (int i = 6; i <= 10; i++) {
			other.addGame(new OtherEndpoints.Game("60000" + i, "1", "游戏" + i, 0xff000000 | (i * 0x101010)));
		}
		GameInterface.initializeApp(activity);
		idleUntil(() -> BillingManager.getInstance().getDialogHelper().getGameIcons().size() == 10);
		GameInterface.exit(activity, exitCallback);
		int icons = 0;
		for (ImageView icon : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class)) {
			// Only clickable, attached icons holding a bitmap are counted, which leaves out
			// decorative ImageViews.
			if (icon.getDrawable() instanceof BitmapDrawable && icon.getParent() != null && icon.isClickable()) {
				icons++;
			}
		}
		assertEquals("nine games and the ad", 10, icons);
	}

	@Test
	public void gameDetailShowsScreenshotsAndOpensTheDownload() throws Exception {
		initialize();
		GameInterface.exit(activity, exitCallback);
		Dialog exit = ShadowDialog.getLatestDialog();
		OtherEndpoints.Game first = other.games.get(0);
		// Every icon showing the first game's colour is clicked, not only the first one found.
		for (ImageView icon : find(exit.getWindow().getDecorView(), ImageView.class)) {
			if (color(icon.getDrawable()) == first.color) {
				icon.performClick();
			}
		}
		// The detail view is taken only once a dialog other than the exit dialog shows the game's
		// name, so the exit dialog cannot be mistaken for it.
		idleUntil(() -> ShadowDialog.getLatestDialog() != exit && text(ShadowDialog.getLatestDialog(), first.name) != null);
		final Dialog detail = ShadowDialog.getLatestDialog();
		assertNotNull(text(detail, "提供商：" + first.cp));
		// The screenshots sit in an AdapterView, whose children find never enters, so they are
		// read from its adapter as Bitmaps instead.
		final AdapterView<?> shots = find(detail.getWindow().getDecorView(), AdapterView.class).get(0);
		idleUntil(() -> shots.getAdapter().getCount() == first.screenshots);
		java.util.Set<Integer> colors = new java.util.HashSet<Integer>();
		for (int i = 0; i < first.screenshots; i++) {
			colors.add(((Bitmap) shots.getAdapter().getItem(i)).getPixel(1, 1));
		}
		// The expected colours are the game colour XORed with 0x303030 and with 0x606060. Sets are
		// compared, so the order of the screenshots does not matter.
		assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(first.color ^ 0x303030, first.color ^ 0x606060)), colors);

		click(detail, "下载");
		final Intent[] open = new Intent[1];
		// started() gives null until an Intent has been started; the assignment inside the lambda
		// keeps the Intent that ended the wait.
		idleUntil(() -> (open[0] = started()) != null);
		assertEquals(Intent.ACTION_VIEW, open[0].getAction());
		assertEquals("http://game.example/download/" + first.id + ".apk", open[0].getDataString());
	}

	@Test
	public void shareHandsTheTextToTheSmsApp() throws Exception {
		initialize();
		GameInterface.exit(activity, exitCallback);
		Dialog exit = ShadowDialog.getLatestDialog();
		click(exit, "游戏分享");
		idleUntil(() -> text(ShadowDialog.getLatestDialog(), other.shareContent) != null);
		Dialog share = ShadowDialog.getLatestDialog();
		assertNotNull(text(share, other.shareName));
		click(share, "短信分享");
		Intent sms = started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS body is the share content followed directly by the link, with nothing between
		// them.
		assertEquals(other.shareContent + other.shareLink, sms.getStringExtra("sms_body"));

		// The game's screenshot share shows the picture it is given.
		File shot = new File(activity.getCacheDir(), "shot.png");
		Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		GameInterface.doScreenShotShare(activity, Uri.fromFile(shot));
		final Dialog screenshot = ShadowDialog.getLatestDialog();
		// The screenshot share must open its own dialog rather than reuse the share dialog.
		assertNotSame(share, screenshot);
		// Ends once a visible ImageView's centre pixel has the colour the file was painted with,
		// 0xff336699.
		idleUntil(() -> {
			for (ImageView iv : find(screenshot.getWindow().getDecorView(), ImageView.class)) {
				if (iv.getDrawable() instanceof BitmapDrawable && iv.getVisibility() == View.VISIBLE
						&& color(iv.getDrawable()) == 0xff336699) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void announcementShowsAfterTheNumberLoginUntilNotToBeShownAgain() throws Exception {
		// the operator knows the number of the device's SIM: the SDK logs in by it
		shadowOf((TelephonyManager) activity.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234567890");
		// The server maps the subscriber id to a phone number, which the number login depends on.
		AccountEndpoints.of(server).numbers.put("460001234567890", "13800000001");
		other.announcePackage("2", "600000001", "畅玩月包", "每月畅玩全部关卡");
		List<String> logins = new ArrayList<String>();
		GameInterface.setLoginCallback(activity, (code, uid, desc) -> logins.add(code + " " + uid));
		initialize();

		// The announcement dialog is awaited before the login result. The only login result
		// expected is code 1 with the identityid the server holds for that number.
		idleUntil(() -> text(ShadowDialog.getLatestDialog(), "畅玩月包") != null);
		Dialog first = ShadowDialog.getLatestDialog();
		idleUntil(() -> !logins.isEmpty());
		assertEquals("[1 " + AccountEndpoints.of(server).find("13800000001").identityid + "]", logins.toString());
		click(first, "知道了");
		assertFalse(first.isShowing());

		// A second query of type "2" must open a new dialog, and the server must have seen exactly
		// two announcement queries by then.
		Dialog second = announce(2);
		assertNotSame(first, second);
		// Ticking this box before 知道了 is what keeps the third query below from showing anything.
		CheckBox noShow = (CheckBox) text(second, "七天内不再显示");
		noShow.performClick();
		click(second, "知道了");

		SubscribeManager.getInstance().queryAnnouncementByType("2");
		// Once the third query reaches the server, 300 ms more of idling give any dialog time to
		// appear; the latest dialog must still be the closed second one.
		idleUntil(() -> server.received("/market/queryAnnouncement").size() == 3);
		idle(300);
		assertSame(second, ShadowDialog.getLatestDialog());
		assertFalse(second.isShowing());
	}

	/**
	 * Queries announcements of type "2", waits until a showing dialog other than the previous
	 * latest one exists, then checks the server's running total of queries against queries.
	 */
	private Dialog announce(final int queries) throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		SubscribeManager.getInstance().queryAnnouncementByType("2");
		idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(queries, server.received("/market/queryAnnouncement").size());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void dataPlanIsOrderedAndItsTrendDrawn() throws Exception {
		initialize();
		XmlNode user = user();
		// The server learns u1's number and two months of use, 120 and 260, which become the two
		// trend bars counted at the end.
		other.tels.put("u1", user.get("tel"));
		other.use("u1", "10月", 120);
		other.use("u1", "11月", 260);

		Navigator nav = new Navigator(activity);
		nav.showView(new TrafficPackageView(activity, user, query("1")));
		assertNotNull(text(nav, "10元100M流量包"));
		click(nav, "订购");
		final Dialog order = ShadowDialog.getLatestDialog();
		// The order dialog must make the server send a code to the user's number; the test reads
		// that code back and types it in.
		idleUntil(() -> code(user.get("tel")) != null);
		find(order.getWindow().getDecorView(), EditText.class).get(0).setText(code(user.get("tel")));
		click(order, "订购");
		// Waits for both the toast and the 已开通 label in the navigator before checking the toast's
		// text.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && text(nav, "已开通") != null);
		assertEquals("10元100M流量包订购成功", ShadowToast.getTextOfLatestToast());
		assertTrue(other.opened.get("u1").contains("dp10"));

		TrafficDetailsView details = new TrafficDetailsView(activity, user, query("2"));
		nav.showView(details);
		assertNotNull(text(nav, "10元100M流量包"));
		View trend = find(details, cn.cmgame.billing.ui.TrafficTrendsView.class).get(0);
		// measure(0, 0) passes UNSPECIFIED specs, so the view picks its own size, as it is not
		// attached to a window.
		trend.measure(0, 0);
		trend.layout(0, 0, trend.getMeasuredWidth(), trend.getMeasuredHeight());
		Bitmap drawn = Bitmap.createBitmap(trend.getMeasuredWidth(), trend.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		trend.draw(new Canvas(drawn));
		int bars = 0;
		boolean inBar = false;
		// The scan row lies 8 pixels above nine tenths of a quarter of the chart height. Each
		// place where a run of barColor begins along it counts as one bar, so two bars with no gap
		// between them would count as one.
		int y = (int) (0.9 * Dimens.chartHeight / 4) - 8;
		for (int x = 0; x < drawn.getWidth(); x++) {
			boolean bar = drawn.getPixel(x, y) == Dimens.barColor;
			if (bar && !inBar) {
				bars++;
			}
			inBar = bar;
		}
		assertEquals("a bar for each month", 2, bars);
	}

	/**
	 * Runs the plan query for u1 and waits for onSuccess to store the node. A failure leaves it
	 * null, so idleUntil fails after 30 seconds.
	 */
	private XmlNode query(String type) throws Exception {
		final XmlNode[] result = new XmlNode[1];
		DataPlan.queryUserDataPlan("u1", "ub1", type, new ResultCallback() {
			public void onSuccess(Object data) {
				result[0] = (XmlNode) data;
			}

			public void onFailure(String code, String message) {
			}
		});
		idleUntil(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void pushMessageBecomesANotification() throws Exception {
		other.messages.add(new OtherEndpoints.Message("7", "新活动上线", "登录即送礼包", "http://game.example/news/7"));
		initialize();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must appear for the single message, with the message's title
		// and text.
		idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新活动上线", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("登录即送礼包", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void sdkUpdateStoresTheFileGiven() throws Exception {
		// The server offers version 20019 with "new sdk", 7 bytes in UTF-8. Length 7 means the
		// file was written in full, and the server must have received exactly one request for it.
		other.versions.put("1", "20019");
		other.updateFiles.put("1", "new sdk".getBytes("UTF-8"));
		initialize();
		final File f = new File(Environment.getExternalStorageDirectory(), "Download/data/cn.cmgame.sdk/cmgc.Android.Sdk.20019.jar");
		idleUntil(() -> f.length() == 7);
		assertEquals(1, server.received("/update/cmgc.Android.Sdk.20019.jar").size());
	}

	/**
	 * Children are deleted before their directory, because File.delete fails on a non-empty
	 * directory. A path that does not exist gives null from listFiles and is simply removed as a
	 * file.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	@Test
	public void helpOpensAnswersAndShowsTheChannelAfterFiveTaps() throws Exception {
		initialize();
		Navigator nav = new Navigator(activity);
		nav.showView(new cn.cmgame.billing.ui.HelpView(activity));
		click(nav, "点数");
		// The text of every shown TextView is joined into one string, so the answer may also sit
		// inside a longer text.
		assertTrue(String.valueOf(find(nav.getWindow().getDecorView(), TextView.class).stream()
				.filter(View::isShown).map(TextView::getText).toList()).contains("每100点折合人民币1元"));
		TextView version = text(nav, "版本号 : 20018");
		// No shown text may read "0" before any of the five taps, and one must after the fifth, so
		// fewer taps must not reveal the channel id.
		for (int i = 0; i < 5; i++) {
			assertNull(text(nav, "0"));
			version.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("the channel id", text(nav, "0"));
	}

	/**
	 * The tel field must equal the number the data-plan test gives the server for u1.
	 */
	private static XmlNode user() {
		XmlNode user = new XmlNode("userinfo");
		user.set("uid", "u1");
		user.set("ub", "ub1");
		user.set("identityid", "id1");
		user.set("name", "玩家一");
		user.set("tel", "13800000001");
		return user;
	}

	/** The verification code the stand-in sent to the phone. */
	private String code(String tel) {
		return AccountEndpoints.of(server).sent.get(tel);
	}

	/**
	 * Takes the next started Intent off Robolectric's record, so a second call returns the one
	 * after it, or null.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Reads the centre pixel of a bitmap drawable; any other drawable, or a missing bitmap, gives
	 * 0.
	 */
	private static int color(Drawable d) {
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Fails with the label as its message when no shown TextView carries it. It then idles the
	 * main looper so that work posted by the click runs.
	 */
	private static void click(Dialog d, String label) {
		TextView v = text(d, label);
		assertNotNull(label, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null when there is no dialog yet, which lets idleUntil conditions run before the
	 * first dialog exists.
	 */
	private static TextView text(Dialog d, String label) {
		return d == null ? null : text(d.getWindow().getDecorView(), label);
	}

	/**
	 * Returns the first TextView in depth-first order whose text equals label exactly and which is
	 * shown; hidden views are skipped.
	 */
	private static TextView text(View root, String label) {
		for (TextView v : find(root, TextView.class)) {
			if (label.equals(String.valueOf(v.getText())) && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> find(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root)) {
			out.add((T) root);
		}
		if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				out.addAll(find(g.getChildAt(i), type));
			}
		}
		return out;
	}

	/**
	 * Idles the main looper every 20 ms for ms of real time, so background threads can deliver
	 * results. Unlike idleUntil it always waits the full time.
	 */
	private static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * The condition is checked after each idle, so one already true returns at once; once 30
	 * seconds of real time have passed, the assertion fails with "timed out".
	 */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
