/*
 * Element names used to read leaderboard XML responses, grouped into user, high score and
 * notification records. FriendApi finds the users node through UserKeys.USERS.
 */
package cn.cmgame.leaderboard.service;

import cn.cmgame.sdk.response.Responses;

public class LeaderboardKeys extends Responses {
	/**
	 * These are inner non-static classes. That is legal because every member is a compile-time
	 * String constant, so a value such as LeaderboardKeys.UserKeys.USERS is read without any
	 * instance.
	 */
	public class UserKeys {
		public static final String TAG = "user";
		public static final String USERS = "users";
		public static final String UID = "uid";
		public static final String TEL = "tel";
		public static final String NAME = "name";
		public static final String LEVEL = "level";
		public static final String GAME_STATUS = "gamestatus";
		public static final String FRIEND_STATUS = "friendstatus";
		public static final String PROFILE_PICTURE_URL = "profilepictureurl";
		public static final String ICON_BLOB = "iconBlob";
		public static final String APPLY_LIST = "applylist";
	}

	/**
	 * Names for high score entries, including the HIGH_SCORES and CURRENT_USER_HIGH_SCORE node
	 * names.
	 */
	public class HighScoreKeys {
		public static final String TAG = "highscore";
		public static final String ID = "id";
		public static final String IS_MY_SCORE = "isMyScore";
		public static final String RANK = "rank";
		public static final String UID = "uid";
		public static final String TEL = "tel";
		public static final String NAME = "name";
		public static final String SCORE = "score";
		public static final String COMPLETE_DATE = "completedate";
		public static final String FRIEND_STATUS = "friendstatus";
		public static final String PROFILE_PICTURE_URL = "profilepictureurl";
		public static final String CURRENT_USER_HIGH_SCORE = "currentuserhighscore";
		public static final String HIGH_SCORES = "highScores";
	}

	/**
	 * TYPE and ACTION have the same spelling as the parameters that NotifyApi.fetchNotifyList
	 * sends.
	 */
	public class NotifyKeys {
		public static final String TAG = "notify";
		public static final String ID = "notifyid";
		public static final String FRIEND_ID = "friendid";
		public static final String BODY = "body";
		public static final String TYPE = "type";
		public static final String ACTION = "action";
		public static final String NOTIFY_LIST = "notifylist";
		public static final String COUNT = "count";

	}
}
