package cn.cmgame.billing.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.sdk.util.DataStore;
import server.AccountEndpoints;
import server.BillingEndpoints;
import server.StubServer;

/**
 * What the tests of the SDK's views share: the game started under Robolectric with the server
 * stand-in, and the player's hands and eyes (find a shown text or hint, click, type, read toasts,
 * read the codes the stand-in sent to his phone or mail box).
 */
public abstract class PlayerTest {
	static final String PHONE = "13800138000";
	static final String MAIL = "player@mail.example";

	StubServer server;
	AccountEndpoints accounts;
	Activity activity;
	final List<String> loginResults = new ArrayList<String>();
	final List<String> pay = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		accounts = AccountEndpoints.of(server);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fresh device: the stores DataStore keeps open are those of an earlier test.
		DataStore.release();
		GameInterface.setLoginCallback(activity, new GameInterface.ILoginCallback() {
			public void onResult(int code, String uid, Object desc) {
				loginResults.add(code + " " + uid);
			}
		});
		GameInterface.initializeApp(activity);
		idle();
	}

	@After
	public void tearDown() {
		BillingEndpoints.loginRule = "3";
		server.stop();
	}

	/** The pay view of item 004, logged in from its account icon; its IPayCallback results go to pay. */
	void payViewLoggedIn(String account, String password) {
		GameInterface.doBilling(activity, true, false, "004", null, new GameInterface.IPayCallback() {
			public void onResult(int code, String index, Object desc) {
				pay.add(code + " " + index);
			}
		});
		image("gc_user_center").performClick();
		type("请输入手机/邮箱/个性账号", account);
		type("请输入密码", password);
		click("登录");
		waitFor("logged in", () -> find("请输入密码") == null);
	}

	// ---- helpers: the player's hands and eyes ----

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what + "; shown: " + dump() + " toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** The shown view with this text or hint, in the top dialog that has one. */
	View find(String text) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d.isShowing() && d.getWindow() != null) {
				View v = find(d.getWindow().getDecorView(), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (text.equals(String.valueOf(t.getText()))
					|| (t instanceof EditText && text.equals(String.valueOf(t.getHint())))) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	View shown(final String text) {
		waitFor("\"" + text + "\" shown", () -> find(text) != null);
		return find(text);
	}

	/** Taps the text: the tap goes to it or to the nearest clickable view around it. */
	void click(String text) {
		View v = shown(text);
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		idle();
	}

	/** The shown text lies whole in its window, as tall as its line, in a colour that shows. */
	void whole(String text) {
		TextView v = (TextView) shown(text);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View w = v.getRootView();
		assertTrue(text + " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + " in " + w.getWidth() + "x" + w.getHeight(),
				at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= w.getWidth() && at[1] + v.getHeight() <= w.getHeight()
						&& v.getHeight() >= v.getLineHeight() && v.getCurrentTextColor() >>> 24 != 0);
	}

	/** Binds PHONE from the 绑定 shown, with the code the stand-in sent it. */
	void bindPhone() {
		click("绑定");
		type("手机号码", PHONE);
		click("下一步");
		click("获取验证码");
		type("请输入收到的验证码", code(PHONE));
		click("确定");
	}

	void type(String hint, String value) {
		((EditText) shown(hint)).setText(value);
	}

	/** The edit fields with this hint ("" for none) of the top dialog that has some, in layout order. */
	List<EditText> edits(String hint) {
		List<View> out = new ArrayList<View>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0 && out.isEmpty(); i--) {
			if (dialogs.get(i).isShowing()) {
				all(dialogs.get(i).getWindow().getDecorView(), hint, out);
			}
		}
		List<EditText> edits = new ArrayList<EditText>();
		for (View v : out) {
			edits.add((EditText) v);
		}
		return edits;
	}

	void toast(final String text) {
		waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	String code(final String to) {
		waitFor("code sent to " + to, () -> accounts.sent.get(to) != null);
		return accounts.sent.get(to);
	}

	/** The shown image made from this drawable. */
	View image(final String name) {
		final int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
		final Object state = activity.getResources().getDrawable(id).getConstantState();
		waitFor("image " + name, () -> findImage(state) != null);
		return findImage(state);
	}

	View findImage(Object state) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View v = d.isShowing() ? findImage(d.getWindow().getDecorView(), state) : null;
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static View findImage(View v, Object state) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
				&& ((ImageView) v).getDrawable().getConstantState() == state) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findImage(((ViewGroup) v).getChildAt(i), state);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void all(View v, String hint, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence h = v instanceof EditText ? ((EditText) v).getHint() : null;
		if (v instanceof EditText && hint.equals(h == null ? "" : h.toString())) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all(((ViewGroup) v).getChildAt(i), hint, out);
			}
		}
	}

	String dump() {
		StringBuilder b = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				b.append(d.getClass().getSimpleName()).append(": ");
				dump(d.getWindow().getDecorView(), b);
				b.append("\n");
			}
		}
		return b.toString();
	}

	static void dump(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			b.append('[').append(((TextView) v).getText()).append('|').append(((TextView) v).getHint()).append("] ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}
}
