package server;

import static server.AccountEndpoints.esc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the leaderboard server (cn.cmgame.leaderboard: ScoreApi, FriendApi, NotifyApi).
 * It keeps, per user, the best score, the friends, the friend requests waiting for an answer and
 * the invitations sent, and answers every request from them. The user is the one named by the
 * request's uid header (LeaderboardRequest.getUid()). A request it cannot serve (no such user
 * or request) gets HTTP 500, as the code only reads the message of a good answer.
 */
public class LeaderboardEndpoints {

	/** One user as the leaderboard server knows it. */
	public static class Player {
		public final String uid;
		public String name = "";
		public String tel = "";
		public long score = -1;
		public final Set<String> friends = new LinkedHashSet<String>();

		Player(String uid) {
			this.uid = uid;
		}
	}

	/** A friend request waiting for the answer of {@code to}. */
	public static class Apply {
		public final String id;
		public final String from;
		public final String to;

		Apply(String id, String from, String to) {
			this.id = id;
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * The endpoints of the server started last. Users are known by uid; their name and number are
	 * what the account server knows of them, told here.
	 */
	public static volatile LeaderboardEndpoints current;

	public final Map<String, Player> players = new LinkedHashMap<String, Player>();
	public final List<Apply> applies = new ArrayList<Apply>();
	/** Invitations sent, as "from>friendId" or "from>tel". */
	public final List<String> invitations = new ArrayList<String>();
	private int nextApply = 1;

	static void register(StubServer s) {
		final LeaderboardEndpoints lb = new LeaderboardEndpoints();
		current = lb;
		s.on("/leaderboards/", r -> {
			synchronized (lb) {
				Player me = lb.me(r);
				me.score = Math.max(me.score, Long.parseLong(r.param("score")));
				return ok("<message>分数提交成功</message>");
			}
		});
		s.on("/leaderboards/high_scores", r -> {
			synchronized (lb) {
				return lb.scores(r, new ArrayList<Player>(lb.players.values()));
			}
		});
		s.on("/leaderboards/friends_scores", r -> {
			synchronized (lb) {
				Player me = lb.me(r);
				List<Player> list = new ArrayList<Player>();
				for (Player p : lb.players.values()) {
					if (me.friends.contains(p.uid) || (p == me && me.score >= 0)) {
						list.add(p);
					}
				}
				return lb.scores(r, list);
			}
		});
		s.on("/op/friend_requests/query_user", r -> {
			synchronized (lb) {
				Player me = lb.me(r);
				String key = r.param("accountName");
				StringBuilder sb = new StringBuilder("<users>");
				for (Player p : lb.players.values()) {
					if (p != me && (p.uid.equals(key) || p.tel.equals(key) || (!p.name.isEmpty() && p.name.contains(key)))) {
						sb.append("<user>").append(lb.user(me, p)).append("<level>").append(lb.rank(p))
								.append("</level><profilepictureurl></profilepictureurl></user>");
					}
				}
				return ok(sb.append("</users>").toString());
			}
		});
		s.on("/op/friend_requests/check_friend_status", r -> {
			synchronized (lb) {
				// Numbers that belong to no user come back with uid 0: there is nobody to add.
				Player me = lb.me(r);
				StringBuilder sb = new StringBuilder("<users>");
				for (String tel : r.param("tels").split(";")) {
					Player p = lb.byTel(tel);
					sb.append("<user>").append(p == null ? "<uid>0</uid><tel>" + esc(tel) + "</tel><name></name><friendstatus>3</friendstatus>" : lb.user(me, p)).append("</user>");
				}
				return ok(sb.append("</users>").toString());
			}
		});
		s.on("/op/friend_requests/check_game_status", r -> {
			synchronized (lb) {
				// The numbers of people not playing this game yet: users by uid, others by number.
				StringBuilder sb = new StringBuilder("<users>");
				for (String tel : r.param("tels").split(";")) {
					Player p = lb.byTel(tel);
					if (p == null) {
						sb.append("<user><tel>").append(esc(tel)).append("</tel><name></name></user>");
					} else if (p.score < 0) {
						sb.append("<user><uid>").append(esc(p.uid)).append("</uid><tel>").append(esc(tel))
								.append("</tel><name>").append(esc(p.name)).append("</name></user>");
					}
				}
				return ok(sb.append("</users>").toString());
			}
		});
		s.on("/op/friend_requests/friend_add", r -> {
			synchronized (lb) {
				Player me = lb.me(r);
				String id = r.param("friendId");
				Player to = id != null ? lb.players.get(id) : lb.byTel(r.param("tel"));
				if (to == null || to == me) {
					throw new IllegalArgumentException("用户不存在");
				}
				if (lb.pending(me.uid, to.uid) == null && !me.friends.contains(to.uid)) {
					lb.applies.add(new Apply(String.valueOf(lb.nextApply++), me.uid, to.uid));
				}
				return ok("<message>好友申请已发送</message>");
			}
		});
		s.on("/op/message/notify_list", r -> {
			synchronized (lb) {
				Player me = lb.me(r);
				StringBuilder items = new StringBuilder();
				int count = 0;
				for (Apply a : lb.applies) {
					if (a.to.equals(me.uid)) {
						count++;
						Player from = lb.players.get(a.from);
						String who = from.name.isEmpty() ? from.uid : from.name;
						items.append("<notify><notifyid>").append(a.id).append("</notifyid><friendid>").append(esc(a.from))
								.append("</friendid><body>").append(esc(who)).append(" 请求加您为好友</body><type>")
								.append(r.param("type")).append("</type></notify>");
					}
				}
				return ok("<notifylist><count>" + count + "</count>" + items + "</notifylist>");
			}
		});
		s.on("/op/friend_requests/friend_accept", r -> {
			synchronized (lb) {
				Player me = lb.me(r);
				Apply a = lb.pending(r.param("friendId"), me.uid);
				if (a == null || !a.id.equals(r.param("msgId"))) {
					throw new IllegalArgumentException("申请不存在");
				}
				lb.applies.remove(a);
				me.friends.add(a.from);
				lb.players.get(a.from).friends.add(me.uid);
				return ok("<message>已成为好友</message>");
			}
		});
		s.on("/op/friend_requests/friend_ignore", r -> {
			synchronized (lb) {
				Apply a = lb.pending(r.param("friendId"), lb.me(r).uid);
				if (a == null || !a.id.equals(r.param("msgId"))) {
					throw new IllegalArgumentException("申请不存在");
				}
				lb.applies.remove(a);
				return ok("<message>已忽略</message>");
			}
		});
		s.on("/op/message/send_invite_msg", r -> {
			synchronized (lb) {
				if (!lb.players.containsKey(r.param("friendId"))) {
					throw new IllegalArgumentException("用户不存在");
				}
				lb.invitations.add(lb.me(r).uid + ">" + r.param("friendId"));
				return ok("<message>邀请已发送</message>");
			}
		});
		s.on("/sharing/sharing_to_addressbook", r -> {
			synchronized (lb) {
				lb.invitations.add(lb.me(r).uid + ">" + r.param("telno"));
				return ok("<message>邀请短信已发送</message>");
			}
		});
	}

	/** The user making the request, known from then on. */
	Player me(StubServer.Request r) {
		return player(r.headers.get(UID_HEADER));
	}

	/** The user with this uid, created at first mention. */
	public synchronized Player player(String uid) {
		if (uid == null || uid.isEmpty()) {
			throw new IllegalStateException("no user");
		}
		Player p = players.get(uid);
		if (p == null) {
			p = new Player(uid);
			players.put(uid, p);
		}
		return p;
	}

	private Player byTel(String tel) {
		for (Player p : players.values()) {
			if (!p.tel.isEmpty() && p.tel.equals(tel)) {
				return p;
			}
		}
		return null;
	}

	private Apply pending(String from, String to) {
		for (Apply a : applies) {
			if (a.from.equals(from) && a.to.equals(to)) {
				return a;
			}
		}
		return null;
	}

	/** 0 friend, 1 requested by me, 2 asking me, 3 none (LeaderboardConfig.FriendStatus). */
	private String status(Player me, Player p) {
		if (me.friends.contains(p.uid) || me == p) {
			return "0";
		}
		return pending(me.uid, p.uid) != null ? "1" : pending(p.uid, me.uid) != null ? "2" : "3";
	}

	private String user(Player me, Player p) {
		return "<uid>" + esc(p.uid) + "</uid><tel>" + esc(p.tel) + "</tel><name>" + esc(p.name) + "</name><friendstatus>"
				+ status(me, p) + "</friendstatus>";
	}

	/** Place in the high score list, 1 first; 0 without a score. */
	private int rank(Player p) {
		if (p.score < 0) {
			return 0;
		}
		int rank = 1;
		for (Player o : players.values()) {
			if (o.score > p.score) {
				rank++;
			}
		}
		return rank;
	}

	/** One page of the given users, best score first, with the asking user's own best score. */
	private String scores(StubServer.Request r, List<Player> list) {
		Player me = me(r);
		List<Player> ranked = new ArrayList<Player>();
		for (Player p : list) {
			if (p.score >= 0 || me.friends.contains(p.uid)) {
				ranked.add(p);
			}
		}
		Collections.sort(ranked, (a, b) -> Long.compare(b.score, a.score));
		int pageNo = Integer.parseInt(r.param("pageNo"));
		int pageSize = Integer.parseInt(r.param("pageSize"));
		int pageCount = Math.max(1, (ranked.size() + pageSize - 1) / pageSize);
		StringBuilder sb = new StringBuilder("<highScores currentpage=\"" + pageNo + "\" pagecount=\"" + pageCount + "\">");
		for (int i = (pageNo - 1) * pageSize; i < Math.min(ranked.size(), pageNo * pageSize); i++) {
			Player p = ranked.get(i);
			sb.append("<highscore>").append(user(me, p)).append("<score>").append(Math.max(p.score, 0))
					.append("</score><profilepictureurl></profilepictureurl></highscore>");
		}
		sb.append("</highScores>");
		if (me.score >= 0) {
			sb.append("<currentuserhighscore><highscore><uid>").append(esc(me.uid)).append("</uid><score>")
					.append(me.score).append("</score></highscore></currentuserhighscore>");
		}
		return ok(sb.toString());
	}

	static final String UID_HEADER = "uid";

	private static String ok(String body) {
		return "<response><status>0</status>" + body + "</response>";
	}
}
