/*
 * Groups the leaderboard's string constants, a base address, key prefixes and a separator, and its
 * friend status codes, extending Const.
 */
package cn.cmgame.leaderboard.adapter;

import cn.cmgame.billing.util.Const;

public class LeaderboardConfig extends Const{
	public static final String BASE_URL = "http://gamecenter.example/gcenter";
	
	public static final String APPLY_ID_PREFIX 	= "apply_id_";
	public static final String INVITED_ID_PREFIX = "invited_id_";
	public static final String INVITED_TEL_PREFIX = "invited_tel_";
	public static final String SEPARATOR = "@";
	
	/**
	 * Integer friend states; ContactsAdapter compares their decimal text with a contact's
	 * friendstatus field and writes STATUS_REQUESTED after a successful add.
	 */
	public static final class FriendStatus{
		public static final int STATUS_FRIEND 		= 0;
		public static final int STATUS_REQUESTED 	= 1;
		public static final int STATUS_NOT_ACCPECT 	= 2;
		public static final int STATUS_NOT_FRIEND 	= 3;
	}
}
