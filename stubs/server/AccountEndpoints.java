package server;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the account service (billing.example/egsb: access/login, access/dynamicLogin,
 * accountManage/*, authentication/*, securityCounting/userTransLogin). It keeps the accounts with
 * their passwords, bindings, nickname, points and session, the client vouchers it issued and the
 * verification codes it sent, and answers from them. A code "sent" to a phone or a mail box is
 * kept in {@link #sent}, where a test reads it as the player reads his phone. As the operator's
 * network it knows the number of the device's SIM (its subscriber id, IMSI) from {@link #numbers},
 * where the host registers it; a number login (loginType 1, getclientTel) of a device whose SIM has
 * no number there is refused, and one of a known number opens the number's account (made, without
 * a password, at its first login).
 */
public class AccountEndpoints {

	/** LoginManager's key for the account fields (a placeholder in the code, shared by both ends). */
	static final String KEY = "ENCRYPT_KEY_PLACEHOLDER";

	/** One account as the service knows it. */
	public static class Account {
		public String uid, identityid, ub = "";
		public String name = "", tel = "", mail = "", password = "", nickname = "";
		public String pwdpay = "0", registermode = "0";
		public int point;
	}

	public final List<Account> accounts = new ArrayList<Account>();
	/** The last code sent to each phone number or mail address. */
	public final Map<String, String> sent = new LinkedHashMap<String, String>();
	/** The operator's numbers by subscriber id (IMSI), as the host registers them. */
	public final Map<String, String> numbers = new LinkedHashMap<String, String>();
	/** Activities listed in the user center, each {name, icon, event, eventtype, url}. */
	public final List<String[]> activities = new ArrayList<String[]>();
	/** Client vouchers issued, with the account whose code was verified under each. */
	private final Map<String, Account> vouchers = new LinkedHashMap<String, Account>();
	private final Random random = new Random();
	private int next = 1;

	private static final Map<StubServer, AccountEndpoints> BY_SERVER = Collections
			.synchronizedMap(new WeakHashMap<StubServer, AccountEndpoints>());

	/** The account stand-in of a started server. */
	public static AccountEndpoints of(StubServer s) {
		return BY_SERVER.get(s);
	}

	static void register(StubServer s) {
		final AccountEndpoints a = new AccountEndpoints();
		BY_SERVER.put(s, a);
		s.on("/accountManage/SDKClientVoucher", r -> {
			synchronized (a) {
				String v = "V" + a.digits(12);
				a.vouchers.put(v, null);
				return ok("<clientvoucher>" + v + "</clientvoucher>");
			}
		});
		s.on("/access/login", r -> {
			synchronized (a) {
				String tel = "1".equals(r.param("loginType")) ? a.deviceTel() : null;
				if (tel != null) {
					Account acc = a.find(tel);
					if (acc == null) {
						acc = a.add(tel, "");
						acc.registermode = "1";
					}
					return a.login(acc, true);
				}
				if (!"3".equals(r.param("loginType"))) {
					return fail("601000002", "无法识别本机号码，请使用和游戏账号登录");
				}
				Account acc = a.find(decrypt(r.param("account")));
				if (acc == null) {
					return fail("601000001", "账号或密码错误");
				}
				if (!acc.password.equals(decrypt(r.param("password")))) {
					return fail("601000103", "密码错误");
				}
				return a.login(acc, true);
			}
		});
		s.on("/access/dynamicLogin", r -> {
			synchronized (a) {
				String phone = decrypt(r.param("accountName"));
				if (!a.codeMatches(phone, r.param("vcode"))) {
					return fail("1006", "验证码错误");
				}
				Account acc = a.find(phone);
				return acc == null ? fail("1010", "账号不存在") : a.login(acc, true);
			}
		});
		s.on("/authentication/getclientTel", r -> {
			synchronized (a) {
				String tel = a.deviceTel();
				return tel == null ? fail("-1", "无法识别本机号码") : ok("<tel>" + encrypt(tel) + "</tel>");
			}
		});
		s.on("/authentication/getUserToken", r -> fail("-1", "无法识别本机号码"));
		s.on("/securityCounting/userTransLogin", r -> {
			synchronized (a) {
				return a.session(r) == null ? fail("1007", "用户未登录") : ok("");
			}
		});
		s.on("/accountManage/logout", r -> {
			synchronized (a) {
				Account acc = a.session(r);
				if (acc == null) {
					return fail("1007", "用户未登录");
				}
				acc.ub = "";
				return ok("");
			}
		});
		s.on("/accountManage/checkPhoneStatus", r -> {
			synchronized (a) {
				String tel = r.param("telno");
				for (Account acc : a.accounts) {
					if (tel.equals(acc.name)) {
						return ok("");
					}
					if (tel.equals(acc.tel)) {
						return fail("2001", "该号码已被绑定");
					}
				}
				return fail("1010", "该号码未注册");
			}
		});
		StubServer.Endpoint sendCode = r -> {
			synchronized (a) {
				String to = r.param("telno") != null ? r.param("telno") : r.param("mail");
				a.sent.put(to, a.digits(6));
				return ok("");
			}
		};
		s.on("/accountManage/sendSmsCode", sendCode);
		s.on("/accountManage/sendEmailCode", sendCode);
		s.on("/accountManage/register", r -> {
			synchronized (a) {
				String account = r.param("uAccount");
				boolean phone = "3".equals(r.param("accountType"));
				if (phone && !a.codeMatches(account, r.param("VERICODE"))) {
					return fail("1006", "验证码错误");
				}
				if (a.find(account) != null) {
					return phone ? fail("2003", "该号码已注册") : fail("2002", "该邮箱已被注册");
				}
				return a.login(a.add(account, r.param("password")), false);
			}
		});
		s.on("/accountManage/getAccountInfo", r -> {
			synchronized (a) {
				Account acc = a.find(r.param("uAccount"));
				if (acc == null) {
					return fail("1010", "账号不存在");
				}
				StringBuilder list = new StringBuilder("<accountinfolist>");
				if (acc.tel.length() > 0) {
					list.append(entry("accountinfo", "3", acc.tel));
				}
				if (acc.mail.length() > 0) {
					list.append(entry("accountinfo", "2", acc.mail));
				}
				return ok(list.append("</accountinfolist>").toString());
			}
		});
		s.on("/accountManage/verifyCode", r -> {
			synchronized (a) {
				String account = r.param("uAccount");
				if (!a.codeMatches(account, r.param("VERICODE"))) {
					return fail("1006", "验证码错误");
				}
				a.vouchers.put(r.param("clientVoucher"), a.find(account));
				return ok("");
			}
		});
		s.on("/accountManage/resetPassword", r -> {
			synchronized (a) {
				Account acc = a.vouchers.get(r.param("clientVoucher"));
				if (acc == null) {
					return fail("-2", "请先验证账号");
				}
				a.vouchers.put(r.param("clientVoucher"), null);
				acc.password = r.param("newPassword");
				return ok("");
			}
		});
		s.on("/accountManage/setPassword", r -> {
			synchronized (a) {
				Account acc = a.session(r);
				if (acc == null) {
					return fail("1007", "用户未登录");
				}
				acc.password = r.param("newPwd");
				acc.registermode = "0";
				return ok("");
			}
		});
		s.on("/accountManage/modifyPassword", r -> {
			synchronized (a) {
				Account acc = a.session(r);
				if (acc == null || !acc.password.equals(r.param("oldPwd"))) {
					return fail("1011", "原密码错误");
				}
				acc.password = r.param("newPwd");
				return ok("");
			}
		});
		s.on("/accountManage/setPwdPay", r -> {
			synchronized (a) {
				Account acc = a.session(r);
				if (acc == null) {
					return fail("1007", "用户未登录");
				}
				acc.pwdpay = r.param("pwdPay");
				return ok("");
			}
		});
		s.on("/accountManage/bindAccount", r -> {
			synchronized (a) {
				Account acc = a.session(r);
				String account = r.param("accountName");
				boolean phone = "3".equals(r.param("accountType"));
				if (acc == null) {
					return fail("1007", "用户未登录");
				}
				if (!a.codeMatches(account, r.param("VERICODE"))) {
					return fail("1006", "验证码错误");
				}
				if (a.find(account) != null) {
					return phone ? fail("2001", "该号码已被绑定") : fail("2002", "该邮箱已被绑定");
				}
				if (phone) {
					acc.tel = account;
				} else {
					acc.mail = account;
				}
				return ok("");
			}
		});
		s.on("/accountManage/queryAccountInfo", r -> {
			synchronized (a) {
				Account acc = a.session(r);
				if (acc == null) {
					return fail("1007", "用户未登录");
				}
				StringBuilder b = new StringBuilder("<accountlist>");
				if (!acc.name.equals(acc.tel) && !acc.name.equals(acc.mail)) {
					b.append(entry("account", "1", acc.name));
				}
				if (acc.tel.length() > 0) {
					b.append(entry("account", "3", acc.tel));
				}
				if (acc.mail.length() > 0) {
					b.append(entry("account", "2", acc.mail));
				}
				b.append("</accountlist><newactivitylist>");
				for (String[] act : a.activities) {
					b.append("<activity><name>").append(esc(act[0])).append("</name><icon>").append(esc(act[1]))
							.append("</icon><event>").append(act[2]).append("</event><eventtype>").append(act[3])
							.append("</eventtype><url>").append(esc(act[4])).append("</url></activity>");
				}
				return ok(b.append("</newactivitylist>").toString());
			}
		});
		s.on("/accountManage/updateNickname", r -> {
			synchronized (a) {
				Account acc = a.session(r);
				if (acc == null) {
					return fail("1007", "用户未登录");
				}
				acc.nickname = r.param("nickname");
				return ok("");
			}
		});
		s.on("/accountManage/queryBalance", r -> {
			synchronized (a) {
				Account acc = a.session(r);
				return acc == null ? fail("1007", "用户未登录") : ok("<total>" + acc.point + "</total>");
			}
		});
	}

	/** A new account named by a phone number or a mail address (then bound to it), or a name. */
	public synchronized Account add(String account, String password) {
		Account acc = new Account();
		acc.uid = String.valueOf(100000 + next++);
		acc.identityid = "ID" + acc.uid;
		acc.name = account;
		acc.tel = account.matches("1[0-9]{10}") ? account : "";
		acc.mail = account.contains("@") ? account : "";
		acc.password = password;
		accounts.add(acc);
		return acc;
	}

	/** The account with this name, phone or mail, or null. */
	public synchronized Account find(String account) {
		if (account == null || account.isEmpty()) {
			return null;
		}
		for (Account acc : accounts) {
			if (account.equals(acc.name) || account.equals(acc.tel) || account.equals(acc.mail)) {
				return acc;
			}
		}
		return null;
	}

	/** The number of the SIM in the device (the one the network sees), or null when unknown. */
	private String deviceTel() {
		return numbers.get(((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
	}

	/** The account whose session the request's uid and ub name, or null. */
	private Account session(StubServer.Request r) {
		for (Account acc : accounts) {
			if (acc.uid.equals(r.param("uid")) && acc.ub.length() > 0 && acc.ub.equals(r.param("ub"))) {
				return acc;
			}
		}
		return null;
	}

	private boolean codeMatches(String to, String code) {
		return to != null && code != null && code.equals(sent.get(to));
	}

	/**
	 * Opens a session for the account, or goes on with the open one, and answers with its user
	 * node (a new account's without tel).
	 */
	private String login(Account acc, boolean tel) {
		if (acc.ub.isEmpty()) {
			acc.ub = "UB" + digits(10);
		}
		return ok("<userinfo><identityid>" + acc.identityid + "</identityid><uid>" + acc.uid + "</uid><ub>" + acc.ub
				+ "</ub><name>" + esc(acc.name) + "</name><nickname>" + esc(acc.nickname) + "</nickname><tel>"
				+ (tel ? encrypt(acc.tel) : "") + "</tel><point>" + acc.point + "</point><avatar></avatar><registermode>"
				+ acc.registermode + "</registermode><pwdpay>" + acc.pwdpay
				+ "</pwdpay><specialuserlevel></specialuserlevel><isblackuser>false</isblackuser></userinfo><accountname>"
				+ encrypt(acc.name) + "</accountname>");
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(random.nextInt(10));
		}
		return b.toString();
	}

	private static String entry(String tag, String type, String name) {
		return "<" + tag + "><accounttype>" + type + "</accounttype><accountname>" + esc(name) + "</accountname></"
				+ tag + ">";
	}

	static String ok(String body) {
		return "<response><status>0</status><message>成功</message>" + body + "</response>";
	}

	static String fail(String status, String message) {
		return "<response><status>" + status + "</status><message>" + esc(message) + "</message></response>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Base64 of the DES (ECB) hex of the text, as LoginManager sends the account fields. */
	static String encrypt(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		return Base64.getEncoder().encodeToString(desHex(text, KEY).getBytes(StandardCharsets.UTF_8));
	}

	/** The hex of the DES (ECB) of the text under the key, as DesCrypto.encryptToHex makes it. */
	static String desHex(String text, String key) {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : out) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String field) {
		if (field == null || field.isEmpty()) {
			return "";
		}
		try {
			String hex = new String(Base64.getMimeDecoder().decode(field), StandardCharsets.UTF_8);
			byte[] in = new byte[hex.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE, KEY).doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return c;
	}
}
