package cn.cmgame.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.leaderboard.api.GameLeaderboard;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.XmlNode;
import contacts.ContactsStub;
import server.StubServer;

/** The leaderboard as a game reaches it through GameInterface, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	private StubServer server;
	private Activity activity;
	private Dialog board;

	@Before
	public void start() throws Exception {
		server = StubServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameInterface.initializeApp(activity);
		GameInterface.initializeLeaderboard(activity, "appid", "appkey", "600001");
		idle();
	}

	@After
	public void stop() {
		GameInterface.exitApp();
		server.stop();
	}

	@Test
	public void scoresAreListedInRankOrder() {
		commit("1001", 300);
		commit("1002", 500);
		open("1002");
		assertEquals(str("gc_leaderboard_current_high_score").replace("{0}", "500"), ((TextView) rankRow().getChildAt(0)).getText().toString());
		click(find(landscape() ? "gc_leaderboard_land_player" : "gc_leaderboard_player"));
		await(() -> rows().size() == 2);
		assertEquals("[1 500, 2 300]", rows().toString());
	}

	@Test
	public void acceptedFriendShowsInFriendScores() {
		commit("1001", 300);
		commit("1002", 500);
		open("1002");
		assertEquals("[1 500]", rows().toString());

		open("1001");
		click(find(landscape() ? "gc_leaderboard_land_player" : "gc_leaderboard_player"));
		await(() -> rows().size() == 2);
		click(row(0).getChildAt(1));
		await(() -> str("gc_leaderboard_add_friend_success").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1002", server.received("/friend_requests/friend_add").get(0).param("friendId"));

		open("1002");
		TextView badge = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) rankRow().getChildAt(1)).getChildAt(0)).getChildAt(1)).getChildAt(0);
		await(() -> "1".equals(badge.getText().toString()));
		click(((ViewGroup) rankRow().getChildAt(1)).getChildAt(0));
		await(() -> find("gc_leaderboard_apply_accept") != null);
		assertEquals("1001 请求加您为好友", ((TextView) ((ViewGroup) find("gc_leaderboard_apply_accept").getParent().getParent()).getChildAt(0)).getText().toString());
		click(find("gc_leaderboard_apply_accept"));
		Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> str("gc_leaderboard_friend_accept_ok").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		await(() -> find("gc_leaderboard_apply_empty_content") != null);

		open("1002");
		await(() -> rows().size() == 2);
		assertEquals("[1 500, 2 300]", rows().toString());
	}

	@Test
	public void emptySearchShowsMessage() {
		LoginManager.getInstance().setPrimaryUser(null);
		GameInterface.showLeaderboard(activity);
		idle();
		assertEquals(str("gc_leaderboard_login_need"), ShadowToast.getTextOfLatestToast());

		open("1001");
		click(((ViewGroup) rankRow().getChildAt(1)).getChildAt(0));
		ViewGroup search = (ViewGroup) ((ViewGroup) root().getChildAt(1)).getChildAt(1);
		click(search.getChildAt(2));
		assertEquals(str("gc_leaderboard_search_edittext_null"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactCanBeInvited() {
		Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
		ContentValues contact = new ContentValues();
		contact.put(Phone.DISPLAY_NAME, "张三");
		contact.put(Phone.NUMBER, "13800138000");
		activity.getContentResolver().insert(Phone.CONTENT_URI, contact);

		open("1001");
		click(((ViewGroup) find("gc_leaderboard_invite_friend").getParent()).getChildAt(2));
		await(() -> rows().size() == 1);
		ViewGroup row = row(0);
		assertEquals("张三", ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText().toString());
		TextView invite = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		assertEquals(str("gc_leaderboard_invite"), invite.getText().toString());
		click(invite);
		await(() -> str("gc_leaderboard_invited").equals(invite.getText().toString()));
		assertFalse(invite.isEnabled());
		assertEquals("13800138000", server.received("/sharing/sharing_to_addressbook").get(0).param("telno"));
	}

	/** Logs the player in as the account server would have answered. */
	private void login(String uid) {
		XmlNode user = new XmlNode("userinfo");
		user.set("uid", uid);
		user.set("identityid", uid);
		user.set("ub", "token-" + uid);
		LoginManager.getInstance().setPrimaryUser(user);
	}

	private void commit(String uid, long score) {
		login(uid);
		final String[] result = new String[1];
		GameInterface.commitScore(activity, score, new GameLeaderboard.ISimpleCallback() {
			@Override
			public void onSuccess(String message) {
				result[0] = message;
			}

			@Override
			public void onFailure(String message) {
				result[0] = "failed " + message;
			}
		});
		await(() -> result[0] != null);
		assertEquals("分数提交成功", result[0]);
	}

	/** Shows the leaderboard to the player and waits for the first list. */
	private void open(String uid) {
		if (board != null) {
			board.dismiss();
		}
		login(uid);
		GameInterface.showLeaderboard(activity);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != board);
		board = ShadowDialog.getLatestDialog();
		await(() -> !rows().isEmpty() || find("gc_leaderboard_empty_friend_scores") != null);
	}

	private ViewGroup root() {
		return (ViewGroup) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
	}

	private ViewGroup rankRow() {
		return (ViewGroup) root().getChildAt(0);
	}

	private boolean landscape() {
		return activity.getResources().getConfiguration().orientation == 2;
	}

	private ListView list() {
		List<View> all = new ArrayList<View>();
		collect(board.getWindow().getDecorView(), all);
		for (View v : all) {
			if (v instanceof ListView) {
				return (ListView) v;
			}
		}
		return null;
	}

	private ViewGroup row(int index) {
		List<ViewGroup> rows = new ArrayList<ViewGroup>();
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getTag() != null) {
				rows.add((ViewGroup) list.getChildAt(i));
			}
		}
		return index < rows.size() ? rows.get(index) : null;
	}

	/** The rank and score of each score row, or the name of each contact row. */
	private List<String> rows() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; row(i) != null; i++) {
			ViewGroup first = (ViewGroup) row(i).getChildAt(0);
			out.add(first.getChildAt(0) instanceof TextView ? ((TextView) first.getChildAt(0)).getText() + " " + ((TextView) first.getChildAt(3)).getText() : "contact");
		}
		return out;
	}

	/** The shown view with the text of this string resource, or null. */
	private TextView find(String name) {
		List<View> all = new ArrayList<View>();
		collect(board.getWindow().getDecorView(), all);
		for (View v : all) {
			if (v instanceof TextView && v.isShown() && str(name).equals(((TextView) v).getText().toString())) {
				return (TextView) v;
			}
		}
		return null;
	}

	private static void collect(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static String str(String name) {
		return ResourceUtil.getRString(name);
	}

	private static void click(View v) {
		assertNotNull(v);
		assertTrue(v.performClick());
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper (where the answers arrive) until the condition holds. */
	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}
}
