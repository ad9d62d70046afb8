package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's other servers: game recommendation (game list, game details, download
 * address, logos and screenshots), game share texts, announcements (market/queryAnnouncement),
 * data plans (userDataPlan, orderDataPlan), push messages and the SDK self-update (the check and
 * the file). It keeps the games it lists, the announcements, each user's plans, usage and phone
 * bill balance, the messages and the latest SDK versions in memory and answers from them; ordering
 * a plan takes its price from the balance, and the data left is the plan's size less this month's
 * use. Announcements and messages are empty until a test adds one; the SDK update offers nothing
 * newer until a test sets a version.
 */
public class OtherEndpoints {

	/** A game of the recommendation server; type "1" recommended, "2" the exit dialog's ad. */
	public static class Game {
		public final String id;
		public final String type;
		public String name;
		public String rank = "4";
		public String size = "12.5M";
		public String cp = "星辰互娱";
		public int downloads;
		public String category = "休闲益智";
		public String description;
		public int screenshots = 2;
		public int color;

		public Game(String id, String type, String name, int color) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.color = color;
			this.description = name + "，好玩的手机游戏。";
		}
	}

	/** A data plan offered (price in yuan a month, size in MB); opened per user. */
	public static class Plan {
		public final String bizId;
		public final String name;
		public final String price;
		public final int size;

		Plan(String bizId, String name, String price, int size) {
			this.bizId = bizId;
			this.name = name;
			this.price = price;
			this.size = size;
		}
	}

	/** A push message. */
	public static class Message {
		public final String id;
		public final String title;
		public final String content;
		public final String link;

		public Message(String id, String title, String content, String link) {
			this.id = id;
			this.title = title;
			this.content = content;
			this.link = link;
		}
	}

	/** The endpoints of the server started last (one server per test). */
	public static OtherEndpoints last;

	public final List<Game> games = new ArrayList<Game>();
	public String shareName = "武侠传奇";
	public String shareContent = "我正在玩《武侠传奇》，快来一起闯荡江湖！";
	public String shareLink = "http://game.example/wxcq";
	/** Announcements by type (the query's type): each the circularresponse element's content. */
	public final Map<String, String> announcements = new LinkedHashMap<String, String>();
	public final List<Plan> plans = new ArrayList<Plan>();
	/** Plans opened, per user id. */
	public final Map<String, List<String>> opened = new LinkedHashMap<String, List<String>>();
	/** Data used per month (MB), per user id; months in order. */
	public final Map<String, Map<String, Integer>> usage = new LinkedHashMap<String, Map<String, Integer>>();
	/** Phone bill balance (fen), per user id; none kept is 0. */
	public final Map<String, Integer> balances = new LinkedHashMap<String, Integer>();
	public final List<Message> messages = new ArrayList<Message>();
	/** Latest versions: SDK (type 1) and resources (type 3), and the file each update downloads. */
	public final Map<String, String> versions = new LinkedHashMap<String, String>();
	public final Map<String, byte[]> updateFiles = new LinkedHashMap<String, byte[]>();
	private final StubServer server;

	private OtherEndpoints(StubServer server) {
		this.server = server;
		int[] colors = { 0xffd04040, 0xff40a040, 0xff4060d0, 0xffd0a020, 0xff9040c0 };
		String[] names = { "疯狂赛车", "三国英雄", "消除达人", "极速飞机", "魔法森林" };
		for (int i = 0; i < names.length; i++) {
			addGame(new Game("60000" + (i + 1), "1", names[i], colors[i]));
		}
		addGame(new Game("advs", "2", "新游推荐", 0xff20a0a0));
		plans.add(new Plan("dp10", "10元100M流量包", "10", 100));
		plans.add(new Plan("dp20", "20元300M流量包", "20", 300));
		versions.put("1", "20018");
		versions.put("3", "");
	}

	static void register(StubServer s) {
		final OtherEndpoints o = new OtherEndpoints(s);
		last = o;
		s.on("/recommendGame/gameList", r -> {
			synchronized (o) {
				StringBuilder sb = new StringBuilder("<response><gamelist>");
				for (Game g : o.games) {
					sb.append("<game><gameid>").append(g.id).append("</gameid><type>").append(g.type)
							.append("</type><name>").append(g.name).append("</name><logo>")
							.append(o.image(g.id)).append("</logo><url>http://game.example/detail/")
							.append(g.id).append("</url></game>");
				}
				return sb.append("</gamelist></response>").toString();
			}
		});
		s.on("/recommendGame/gameInfo", r -> {
			synchronized (o) {
				Game g = o.game(r.param("gameId"));
				StringBuilder sb = new StringBuilder("<response><gamedetail><gameid>").append(g.id)
						.append("</gameid><name>").append(g.name).append("</name><rank>").append(g.rank)
						.append("</rank><filesize>").append(g.size).append("</filesize><cpname>").append(g.cp)
						.append("</cpname><downloadtimes>").append(g.downloads).append("次</downloadtimes><category>")
						.append(g.category).append("</category><description>").append(g.description)
						.append("</description><screenshots>");
				for (int i = 1; i <= g.screenshots; i++) {
					sb.append("<screenshot><img>").append(o.image(g.id + "_" + i)).append("</img></screenshot>");
				}
				return sb.append("</screenshots></gamedetail></response>").toString();
			}
		});
		s.on("/recommendGame/getDownloadUrl", r -> {
			synchronized (o) {
				Game g = o.game(r.param("gameId"));
				g.downloads++;
				return "<response><downloadurl>http://game.example/download/" + g.id + ".apk</downloadurl></response>";
			}
		});
		s.on("/switchConfig/gameShare", r -> {
			synchronized (o) {
				return "<response><gameShare><name>" + o.shareName + "</name><gameId>" + r.param("contentId")
						+ "</gameId><gameDetailUrl>" + o.shareLink + "</gameDetailUrl><shareContent>"
						+ o.shareContent + "</shareContent></gameShare></response>";
			}
		});
		s.on("/market/queryAnnouncement", r -> {
			synchronized (o) {
				String a = o.announcements.get(r.param("type"));
				return "<response><circularresponse>" + (a == null ? "<status>0</status>" : a)
						+ "</circularresponse></response>";
			}
		});
		s.on("/dataPlan/userDataPlan", r -> {
			synchronized (o) {
				return "<response>" + ("2".equals(r.param("type")) ? o.details(r.param("uid")) : o.offers(r.param("uid")))
						+ "</response>";
			}
		});
		s.on("/dataPlan/orderDataPlan", r -> {
			synchronized (o) {
				AccountEndpoints account = AccountEndpoints.of(o.server);
				String tel = o.tel(r.param("openUserId"));
				if (r.param("vcode") == null || !r.param("vcode").equals(account.sent.remove(tel))) {
					throw new IllegalArgumentException("验证码错误");
				}
				String uid = r.param("uid");
				List<String> mine = o.opened(uid);
				String biz = r.param("bizId");
				if ("open".equals(r.param("oprType"))) {
					for (Plan p : o.plans) {
						if (p.bizId.equals(biz) && !mine.contains(biz)) {
							mine.add(biz);
							o.balances.put(uid, o.balances.getOrDefault(uid, 0) - 100 * Integer.parseInt(p.price));
						}
					}
				} else {
					mine.remove(biz);
				}
				return "<response><message>成功</message></response>";
			}
		});
		s.on("/message/queryPushMessages", r -> {
			synchronized (o) {
				StringBuilder sb = new StringBuilder("<response><pushmessages>");
				for (Message m : o.messages) {
					sb.append("<pushmessage><id>").append(m.id).append("</id><title>").append(m.title)
							.append("</title><content>").append(m.content).append("</content><link>")
							.append(m.link).append("</link></pushmessage>");
				}
				return sb.append("</pushmessages></response>").toString();
			}
		});
		s.on("/verification/checkSdkUpdate", r -> {
			synchronized (o) {
				String type = r.param("type");
				String latest = o.versions.get(type);
				String have = r.param("versionCode");
				boolean newer = latest != null && !latest.isEmpty() && (have == null || have.isEmpty()
						|| Long.parseLong(latest) > Long.parseLong(have));
				if (!newer) {
					return "<response><updateflag>0</updateflag><currentversion>" + have + "</currentversion></response>";
				}
				String name = ("3".equals(type) ? "cmgc.Android.Sdk.Res." : "cmgc.Android.Sdk.") + latest + ".jar";
				o.file("/bnmcenter/update/" + name, o.updateFiles.get(type));
				return "<response><updateflag>1</updateflag><currentversion>" + latest
						+ "</currentversion><updateurl>/update/" + name + "</updateurl><filename>" + name
						+ "</filename></response>";
			}
		});
	}

	/** Serves the bytes (an image, a download) for paths ending with the suffix. */
	private void file(String pathSuffix, final byte[] content) {
		server.on(pathSuffix, new StubServer.Endpoint() {
			public String answer(StubServer.Request r) {
				return "";
			}

			public byte[] bytes(StubServer.Request r) {
				return content;
			}
		});
	}

	/** Adds a game to the list, with its logo and screenshots. */
	public synchronized Game addGame(Game g) {
		games.add(g);
		file("/recommend/" + g.id + ".png", png(g.color, 72, 72));
		for (int i = 1; i <= 4; i++) {
			file("/recommend/" + g.id + "_" + i + ".png", png(g.color ^ (0x303030 * i), 120, 200));
		}
		return g;
	}

	/** Adds an announcement for the query type: the package offered to subscribe. */
	public synchronized void announcePackage(String type, String packageId, String title, String content) {
		announcements.put(type, "<status>3</status><packageinfo><packageid>" + packageId + "</packageid><markettitle>"
				+ title + "</markettitle><marketcontent>" + content
				+ "</marketcontent><packagetype>1</packagetype><packageprice>5000</packageprice></packageinfo>");
	}

	/** Records the month's data use (MB) of the user. */
	public synchronized void use(String uid, String month, int mb) {
		Map<String, Integer> m = usage.get(uid);
		if (m == null) {
			m = new LinkedHashMap<String, Integer>();
			usage.put(uid, m);
		}
		m.put(month, mb);
	}

	private String image(String name) {
		return "http://img.example/recommend/" + name + ".png";
	}

	private Game game(String id) {
		for (Game g : games) {
			if (g.id.equals(id)) {
				return g;
			}
		}
		throw new IllegalArgumentException("no game " + id);
	}

	private List<String> opened(String uid) {
		List<String> l = opened.get(uid);
		if (l == null) {
			l = new ArrayList<String>();
			opened.put(uid, l);
		}
		return l;
	}

	/** The open user id of the data-plan service is the user's phone number with a prefix. */
	private String tel(String openUserId) {
		return openUserId == null ? "" : openUserId.replace("dp", "");
	}

	private String offers(String uid) {
		StringBuilder sb = new StringBuilder("<userinfo><openuserid>dp").append(telOf(uid))
				.append("</openuserid><brandnum>01</brandnum><citynum>010</citynum></userinfo><bizlist>");
		for (Plan p : plans) {
			sb.append("<biz><bizid>").append(p.bizId).append("</bizid><bizname>").append(p.name)
					.append("</bizname><price>").append(p.price).append("</price><priceunit>元/月</priceunit><state>")
					.append(opened(uid).contains(p.bizId) ? "2" : "1").append("</state></biz>");
		}
		return sb.append("</bizlist><tips><title>温馨提示</title><content>流量包当月有效。</content></tips>").toString();
	}

	private String details(String uid) {
		StringBuilder sb = new StringBuilder("<traffichistory>");
		int used = 0;
		Map<String, Integer> m = usage.get(uid);
		if (m != null) {
			for (Map.Entry<String, Integer> e : m.entrySet()) {
				sb.append("<history><month>").append(e.getKey()).append("</month><useddata>").append(e.getValue())
						.append("</useddata></history>");
				used = e.getValue();
			}
		}
		int fen = balances.getOrDefault(uid, 0);
		sb.append("</traffichistory><balance>").append(String.format("%.2f元", fen / 100.0)).append("</balance>");
		for (Plan p : plans) {
			if (opened(uid).contains(p.bizId)) {
				sb.append("<openedbiz><name>").append(p.name).append("</name><useddata>").append(used)
						.append("M</useddata><leftdata>").append(Math.max(0, p.size - used)).append("M</leftdata></openedbiz>");
				break;
			}
		}
		return sb.toString();
	}

	/** Phone numbers the data-plan service knows per user: set by a test with the user. */
	public final Map<String, String> tels = new LinkedHashMap<String, String>();

	private String telOf(String uid) {
		String t = tels.get(uid);
		return t == null ? "" : t;
	}

	/** A PNG of one colour. */
	static byte[] png(int argb, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
