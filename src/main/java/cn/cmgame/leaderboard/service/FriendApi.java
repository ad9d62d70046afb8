/*
 * Friend and invite calls to the leaderboard server. Each builds a one-off LeaderboardRequest
 * subclass that sets the parameters, HTTP method and path, then launches it at once.
 * ResultCallback2 callers get the response's message field on success or only the error
 * description on failure, and a parsing exception becomes an onError with code "-2".
 * ResultCallback callers get a node, or the error code and description.
 */
package cn.cmgame.leaderboard.service;

import android.text.TextUtils;

import cn.cmgame.leaderboard.request.LeaderboardRequest;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.XmlNode;

public class FriendApi {
	/**
	 * GET/op/message/send_invite_msg 邀请好友
	 */

	public static void sendInvite(final String friendId,
			final ResultCallback2 callback) {
		// Sent as a GET to an absolute path rather than one built under the game id.
		RequestParams params = new RequestParams();
		params.put("friendId", friendId);
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onParsed(Object o) {
				// A result that is not an XmlNode is dropped without any callback.
				if (callback != null && o instanceof XmlNode) {
					try {
						XmlNode res = (XmlNode) o;
						callback.onSuccess(res.get("message"));
					} catch (Exception e) {
						e.printStackTrace();
						// Goes through this request's own onError, so the caller receives the
						// failure text through onFailure.
						onError("-2", "请求失败，请稍后重试！");
					}
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onFailure(description);
				}
			}

			@Override
			public String getPath() {
				return "/op/message/send_invite_msg";
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 分享到手机通讯录
	 */

	public static void shareToAddressBook(final String tel,
			final ResultCallback2 callback) {
		RequestParams params = new RequestParams();
		params.put("telno", tel);
		// type is fixed at "2", and the path for this share is built under the game by buildUrl.
		params.put("type", "2");
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onParsed(Object o) {
				if (callback != null && o instanceof XmlNode) {
					try {
						XmlNode res = (XmlNode) o;
						callback.onSuccess(res.get("message"));
					} catch (Exception e) {
						e.printStackTrace();
						onError("-2", "请求失败，请稍后重试！");
					}
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onFailure(description);
				}
			}

			@Override
			public String getPath() {
				return this.buildUrl("sharing/sharing_to_addressbook");
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 加好友，没有好友ID时按手机号添加
	 */

	public static void addFriend(final String friendId, final String tel,
			final ResultCallback2 callback) {
		RequestParams params = new RequestParams();
		// A null or empty friendId falls back to the phone number, and only one of tel or friendId
		// is sent.
		if (TextUtils.isEmpty(friendId) || "".equals(friendId)) {
			params.put("tel", tel);
		} else {
			params.put("friendId", friendId);
		}
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onParsed(Object o) {
				if (callback != null && o instanceof XmlNode) {
					try {
						XmlNode res = (XmlNode) o;
						callback.onSuccess(res.get("message"));
					} catch (Exception e) {
						e.printStackTrace();
						onError("-2", "请求失败，请稍后重试！");
					}
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onFailure(description);
				}
			}

			@Override
			public String getPath() {
				return "/op/friend_requests/friend_add";
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 查询用户信息
	 */

	public static void queryUser(String accountName,
			final ResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("accountName", accountName);
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onParsed(Object o) {
				// Passes only the child node named by LeaderboardKeys.UserKeys.USERS, not the
				// whole response.
				if (o != null && o instanceof XmlNode) {
					XmlNode res = ((XmlNode) o)
							.findNode(LeaderboardKeys.UserKeys.USERS);
					callback.onResult(res);
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onError(code, description);
				}
			}

			@Override
			public String getPath() {
				return "/op/friend_requests/query_user";
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 检测好友关系
	 */
	public static void checkFriendStatus(String tels,
			final ResultCallback callback) {
		RequestParams params = new RequestParams();
		// tels is sent as given, in a single parameter.
		params.put("tels", tels);
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onParsed(Object o) {
				if (callback != null && o instanceof XmlNode) {
					XmlNode res = ((XmlNode) o)
							.findNode(LeaderboardKeys.UserKeys.USERS);
					callback.onResult(res);
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onError(code, description);
				}
			}

			@Override
			public String getPath() {
				return "/op/friend_requests/check_friend_status";
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 检测好友的游戏状态
	 */
	public static void checkGameStatus(String tels,
			final ResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("tels", tels);
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onParsed(Object o) {
				if (callback != null && o instanceof XmlNode) {
					XmlNode res = ((XmlNode) o)
							.findNode(LeaderboardKeys.UserKeys.USERS);
					callback.onResult(res);
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onError(code, description);
				}
				// After notifying the callback, this also runs the base request's own error
				// handling, which the other calls here skip.
				super.onError(code, description);
			}

			@Override
			public String getPath() {
				return "/op/friend_requests/check_game_status";
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 忽略好友申请
	 * 
	 * @param msgId
	 *            申请信息ID
	 * @param friendId
	 *            好友ID
	 * @param callback
	 */
	public static void ignoreFriendRequest(String msgId, String friendId,
			final ResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("friendId", friendId);
		params.put("msgId", msgId);
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onParsed(Object o) {
				// Passes the whole response node, unlike acceptFriendRequest, which passes only
				// its message field.
				if (callback != null && o instanceof XmlNode) {

					XmlNode res = (XmlNode) o;
					callback.onResult(res);

				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onError(code, description);
				}
			}

			@Override
			public String getPath() {
				return "/op/friend_requests/friend_ignore";
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}

	/**
	 * 通过好友申请
	 * 
	 * @param msgId
	 *            申请信息ID
	 * @param friendId
	 *            好友ID
	 * @param callback
	 */
	public static void acceptFriendRequest(String msgId, String friendId,
			final ResultCallback callback) {
		RequestParams params = new RequestParams();
		// Takes the same friendId and msgId pair as ignoreFriendRequest; the two differ only in
		// path and in what onResult receives.
		params.put("friendId", friendId);
		params.put("msgId", msgId);
		new LeaderboardRequest(params) {

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onParsed(Object o) {
				if (callback != null && o instanceof XmlNode) {
					XmlNode res = (XmlNode) o;
					callback.onResult(res.get("message"));
				}
			}

			@Override
			public void onError(String code, String description) {
				if (callback != null) {
					callback.onError(code, description);
				}
			}

			@Override
			public String getPath() {
				return "/op/friend_requests/friend_accept";
			}

			@Override
			public boolean useUserHeaders() {
				return true;
			}
		}.launch();
	}
}
