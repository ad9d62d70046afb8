import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ly.a09.levelanalytic.Goods;
import com.ly.a09.levelanalytic.XObject;
import com.ly.a09.tool.Table;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.device.LogConstants;

import com.ly.a09.view.MartiaArsLegendView;
import com.milerix.android.framework.COpenGL2DView;
import com.telmevel.mt.MartialArtsLegendActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ngraphics.NGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.AccountEndpoints;
import server.OtherEndpoints;
import server.PayEndpoints;
import server.StubServer;

/**
 * The start example: hosts the game's activity, does the GL thread's part
 * and plays the lines of the file -Dplay.input: frames N, touch X Y, key CODE, click TEXT,
 * type TEXT (touch, key, click and type on the window in front), code TO (types the code last
 * sent to that number or address), wait MS (the UI thread's clock runs on), shot NAME, restart
 * (a new start of the activity). After each line it prints the game's screens, purse, pack and
 * party, the records the last frame drew, the texts of the dialogs showing and the toasts shown.
 * It stands for the device: a landscape screen, an SD card, a media player. The tests drive the
 * game with the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	static StubServer server;
	static ActivityController<MartialArtsLegendActivity> controller;
	static MartialArtsLegendActivity act;
	private static String lastFlags = "{}";
	private static int toastsSeen;
	private static final Set<Notification> notified = new HashSet<Notification>();

	/** Starts the game and enters it from the SDK's start dialog, as the tests begin. */
	static void start() throws Exception {
		launch();
		enter();
	}

	/** Enters the game from the SDK's start dialog. */
	static void enter() {
		click("进入游戏");
		waitFor(3000);
	}

	/** Starts the game: the SDK's start dialog shows first. */
	static void launch() throws Exception {
		// A new stand-in when there is none or another test's took the proxy.
		if (server == null || !String.valueOf(server.port()).equals(System.getProperty("http.proxyPort")))
			server = StubServer.start();
		device();
		controller = Robolectric.buildActivity(MartialArtsLegendActivity.class).setup();
		act = controller.get();
		COpenGL2DView.m_renderer.onSurfaceCreated(null, null);
		COpenGL2DView.m_renderer.onSurfaceChanged(null, 854, 480);
		idle();
	}

	/** The device: its SD card mounted, a media player that takes the app's sound files. */
	static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sounds as endless ones: Robolectric's looping player doubles its pending events at each loop.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		// Its SIM, whose number the operator's network (the account stand-in) knows.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234567890");
		AccountEndpoints.of(server).numbers.put("460001234567890", "13900139000");
	}

	/** Ends the activity and lets go of the game's screens, so the next start begins clean. */
	static void stop() {
		controller.pause().stop().destroy();
		// As the game leaves: the SDK lets go of its stores and log (they hold this activity), and
		// its log file name is taken again by the next start, as in a new process.
		GameInterface.exitApp();
		LogConstants.lastLogValue = "";
		MartiaArsLegendView.removeAllScreen();
		MartiaArsLegendView.removeDialog();
		if (MartiaArsLegendView.currentScreen != null)
			MartiaArsLegendView.currentScreen.releaseRes();
		MartiaArsLegendView.currentScreen = null;
		MartiaArsLegendView.scriptVec.removeAllElements();
		if (MartiaArsLegendView.say != null)
			MartiaArsLegendView.say.free();
		MartiaArsLegendView.say = null;
		MartiaArsLegendView.music_index = 0;
	}

	/** A new start of the activity as in a new process (the start dialog shows): the game's purse starts empty again. */
	static void restart() throws Exception {
		stop();
		MartiaArsLegendView.money = 0;
		MartiaArsLegendView.money2 = 0;
		launch();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the UI thread's clock run ms on (the start dialog's animation, the SDK's timers). */
	static void waitFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			COpenGL2DView.m_renderer.onDrawFrame(null);
			idle();
		}
	}

	/** Down and up at (x, y) of the 854x480 screen, on the window in front: the top dialog, else the game. */
	static void touch(float x, float y) {
		Dialog top = top();
		if (top != null) {
			int[] at = new int[2];
			top.getWindow().getDecorView().getLocationOnScreen(at);
			top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
			top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
			idle();
			return;
		}
		Display d = act.getWindowManager().getDefaultDisplay();
		float rx = x * d.getWidth() / 854f, ry = y * d.getHeight() / 480f;
		act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rx, ry, 0));
		act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rx, ry, 0));
	}

	/** A key goes to the window in front: the top dialog showing, else the activity. */
	static void key(int code) {
		Dialog top = top();
		if (top != null) {
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			return;
		}
		act.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		act.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static String screens() {
		return "current=" + name(MartiaArsLegendView.currentScreen) + " dialog=" + name(MartiaArsLegendView.dialogScreen)
				+ " more=" + MartiaArsLegendView.moreScreen.keySet() + (MartiaArsLegendView.say != null ? " say" : "");
	}

	/** The fight's units while the level is shown: name hp/max each, and whether casting or stunned. */
	static String units() {
		if (MartiaArsLegendView.cp == null || MartiaArsLegendView.currentScreen != MartiaArsLegendView.cp)
			return "";
		StringBuilder b = new StringBuilder("units:");
		for (XObject o : MartiaArsLegendView.cp.xobjVec)
			b.append(" ").append(o.getName()).append(" ").append(o.getHp()).append("/").append(o.getMaxHp())
					.append(o.getState() == 99 ? " casting" : "").append(o.xuanyun ? " stunned" : "");
		return b.toString();
	}

	/** The purse, the pack and the party with each member's attack. */
	static String game() {
		StringBuilder b = new StringBuilder("money=" + MartiaArsLegendView.money + " gold=" + MartiaArsLegendView.money2 + " pack=[");
		int goods = Table.findData("17000000");
		for (Goods g : MartiaArsLegendView.pack == null ? new Goods[0] : MartiaArsLegendView.pack.pack) {
			if (g != null)
				b.append(" ").append(Table.getString(goods, g.getIndex() & 0xFFFFFF, 0));
		}
		b.append(" ] party=[");
		for (XObject r : MartiaArsLegendView.role) {
			if (r != null)
				b.append(" ").append(r.getName()).append(" attack ").append(r.getAttack());
		}
		return b.append(" ]").toString();
	}

	private static String name(Object o) {
		return o == null ? "-" : o.getClass().getSimpleName();
	}

	/** The last frame's records: texture id, position and size each. */
	static String records() {
		int[] d = NGraphics.lastDraw();
		StringBuilder b = new StringBuilder(NGraphics.lastRecordCount() + " records:");
		for (int i = 0; i < d.length && d[i] > 0; i += d[i])
			b.append(" [tex ").append(d[i + 2]).append(" ").append(d[i + 5]).append(",").append(d[i + 6]).append(" ")
					.append(d[i + 7]).append("x").append(d[i + 8]).append("]");
		return b.toString();
	}

	/** Whether the last frame drew a record at (x, y) of size w x h. */
	static boolean drawn(int x, int y, int w, int h) {
		int[] d = NGraphics.lastDraw();
		for (int i = 0; i < d.length && d[i] > 0; i += d[i]) {
			if (d[i + 5] == x && d[i + 6] == y && d[i + 7] == w && d[i + 8] == h)
				return true;
		}
		return false;
	}

	/** The window in front: the dialog shown last of those showing, or null for the game. */
	static Dialog top() {
		Dialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing())
				top = dialog;
		}
		return top;
	}

	private static List<View> windows() {
		List<View> roots = new ArrayList<View>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing())
				roots.add(dialog.getWindow().getDecorView());
		}
		return roots;
	}

	private static void views(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The shown views of every dialog showing. */
	private static List<View> views() {
		List<View> all = new ArrayList<View>();
		for (View root : windows())
			views(root, all);
		return all;
	}

	static List<String> dialogTexts() {
		List<String> texts = new ArrayList<String>();
		for (View v : views()) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}

	/** The shown views of the window in front. */
	private static List<View> front() {
		List<View> all = new ArrayList<View>();
		if (top() != null)
			views(top().getWindow().getDecorView(), all);
		return all;
	}

	static void click(String text) {
		for (View v : front()) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				// The tap goes to the text or to the nearest clickable view around it.
				while (!v.isClickable() && v.getParent() instanceof View)
					v = (View) v.getParent();
				v.performClick();
				idle();
				return;
			}
		}
		System.out.println("no view shows " + text);
	}

	static void type(String text) {
		EditText field = null;
		for (View v : front()) {
			if (v instanceof EditText && (v.isFocused() || field == null && ((EditText) v).getText().length() == 0))
				field = (EditText) v;
		}
		if (field != null)
			field.setText(text);
		idle();
	}

	/** The texts of the toasts shown since the last call. */
	static List<String> toasts() {
		List<Toast> shown = shadowOf(act.getApplication()).getShownToasts();
		List<String> texts = new ArrayList<String>();
		for (; toastsSeen < shown.size(); toastsSeen++)
			texts.add(ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text"));
		return texts;
	}

	/** The titles of the notifications posted since the last call. */
	static List<String> notifications() {
		List<String> titles = new ArrayList<String>();
		for (Notification n : shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (notified.add(n))
				titles.add(n.extras.getString(Notification.EXTRA_TITLE));
		}
		return titles;
	}

	/** Types the code the stand-ins last sent to a number or mail address, as read off the phone. */
	static void code(String to) {
		String code = AccountEndpoints.of(server).sent.get(to);
		if (code == null)
			System.out.println("no code sent to " + to);
		else
			type(code);
	}

	/** A PNG of the window in front: the top dialog showing, else the game as its last frame's records give it. */
	static void shot(String name) throws Exception {
		List<View> roots = windows();
		Bitmap bmp;
		if (roots.isEmpty()) {
			bmp = lastFrame();
		} else {
			View top = roots.get(roots.size() - 1);
			bmp = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
			top.draw(new Canvas(bmp));
		}
		File out = new File("target/play/" + name + ".png");
		out.getParentFile().mkdirs();
		FileOutputStream f = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
		f.close();
	}

	/**
	 * The 854x480 screen painted from the last frame's records, in the order drawn, at their places
	 * and sizes: a text image or shape as the pixels the renderer received, a .tex placeholder as
	 * its solid colour with its word. A 15-int record (drawImageEx) also gives alpha and a 16.16
	 * scale; its rotation and mirror are left out.
	 */
	private static Bitmap lastFrame() {
		Bitmap bmp = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(0xff000000);
		int[] d = NGraphics.lastDraw();
		for (int i = 0; i < d.length && d[i] > 0; i += d[i]) {
			float scale = d[i] == 15 ? d[i + 14] / 65536f : 1;
			int alpha = d[i] == 15 ? d[i + 13] : 255;
			android.graphics.RectF to = new android.graphics.RectF(d[i + 5], d[i + 6], d[i + 5] + d[i + 7] * scale,
					d[i + 6] + d[i + 8] * scale);
			int[] pixels = NGraphics.texPixels(d[i + 2]);
			byte[] payload = NGraphics.texPayload(d[i + 2]);
			android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
			if (pixels != null) {
				// GL takes each int's bytes as R, G, B, A: red and blue trade places against Android's ARGB.
				for (int p = 0; p < pixels.length; p++)
					pixels[p] = pixels[p] & 0xff00ff00 | pixels[p] >> 16 & 0xff | (pixels[p] & 0xff) << 16;
				paint.setAlpha(alpha);
				c.drawBitmap(Bitmap.createBitmap(pixels, d[i + 3], d[i + 4], Bitmap.Config.ARGB_8888),
						new android.graphics.Rect(d[i + 9], d[i + 10], d[i + 9] + d[i + 7], d[i + 10] + d[i + 8]), to, paint);
			} else if (payload != null) {
				placeholder(c, to, payload, alpha, paint);
			}
		}
		return bmp;
	}

	/** A .tex placeholder's region: its RGBA colour filling the rectangle, its word (if any) centred on it. */
	private static void placeholder(Canvas c, android.graphics.RectF to, byte[] payload, int alpha, android.graphics.Paint paint) {
		int r = payload[0] & 0xff, g = payload[1] & 0xff, b = payload[2] & 0xff;
		paint.setColor(r << 16 | g << 8 | b);
		paint.setAlpha((payload[3] & 0xff) * alpha / 255);
		c.drawRect(to, paint);
		String word = new String(payload, 4, payload.length - 4, java.nio.charset.StandardCharsets.UTF_8);
		if (word.length() == 0)
			return;
		paint.setColor(r * 299 + g * 587 + b * 114 > 128000 ? 0xff000000 : 0xffffffff);
		paint.setAlpha(alpha);
		paint.setTextSize(Math.min(to.height() / 2, to.width() * 0.9f / word.length()));
		paint.setTextAlign(android.graphics.Paint.Align.CENTER);
		c.drawText(word, to.centerX(), to.centerY() + paint.getTextSize() / 3, paint);
	}

	@Test
	public void play() throws Exception {
		// The servers' news for the example: a push message, and an announcement for a number login.
		server = StubServer.start();
		OtherEndpoints.last.messages.add(new OtherEndpoints.Message("1", "武林大会开幕", "登录即送礼包", "http://game.example/news/1"));
		OtherEndpoints.last.announcePackage("2", PayEndpoints.PACKAGE_ID, "游戏包月", "每月6元，畅玩全部道具");
		launch();
		String input = System.getProperty("play.input");
		BufferedReader in = new BufferedReader(new FileReader(input));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			if (w[0].equals("frames")) {
				frames(Integer.parseInt(arg));
			} else if (w[0].equals("touch")) {
				String[] xy = arg.split("\\s+");
				touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			} else if (w[0].equals("key")) {
				key(Integer.parseInt(arg));
			} else if (w[0].equals("click")) {
				click(arg);
			} else if (w[0].equals("type")) {
				type(arg);
			} else if (w[0].equals("code")) {
				code(arg);
			} else if (w[0].equals("restart")) {
				restart();
			} else if (w[0].equals("wait")) {
				// The player waits: the SDK's threads run on as the UI thread's clock does.
				for (long ms = Long.parseLong(arg); ms > 0; ms -= 100) {
					Thread.sleep(Math.min(ms, 100));
					waitFor(Math.min(ms, 100));
				}
			} else if (w[0].equals("shot")) {
				shot(arg);
			}
			System.out.println("> " + line);
			System.out.println("  " + screens());
			System.out.println("  " + game());
			System.out.println("  " + records());
			if (units().length() > 0)
				System.out.println("  " + units());
			String flags = new java.util.TreeMap<String, Object>(act.getSharedPreferences("zzjh", 0).getAll()).toString();
			if (!flags.equals(lastFlags))
				System.out.println("  flags: " + (lastFlags = flags));
			System.out.println("  dialogs: " + dialogTexts());
			List<String> toasts = toasts();
			if (!toasts.isEmpty())
				System.out.println("  toasts: " + toasts);
			List<String> notifications = notifications();
			if (!notifications.isEmpty())
				System.out.println("  notifications: " + notifications);
		}
		in.close();
		stop();
	}
}
