/*
 * Collects the string constants used as parameter and field names, so callers share one exact
 * spelling for each. Matching on these strings is case-sensitive, and several constants differ
 * only in letter case, for example chId and chid, or sessionid and sessionID. Choosing the wrong
 * one of such a pair therefore produces a different key. A few constants hold the same value under
 * two names, and those are interchangeable.
 */
package cn.cmgame.sdk.util;

public class ParamKeys {
	public static final String ACTION = "action";
	public static final String CONTENT_ID = "contentId";
	/**
	 * deviceID; D_ID holds dID and D_ID_ALT holds dId, so the three are distinct keys.
	 */
	public static final String DEVICEID = "deviceID";
	/**
	 * SDKversion, with a lower-case v; SDK_VERSION_UPPER holds SDKVersion instead.
	 */
	public static final String SDK_VERSION = "SDKversion";
	public static final String IMEI = "imei";

	public static final String FRIEND_ID = "friendId";
	public static final String SCORE = "score";
	public static final String MODEL = "model";

	public static final String RESULT = "result";
	public static final String PACKAGE_NAME = "packageName";
	public static final String API_VERSION = "apiVersion";
	public static final String PLATFORM = "platform";
	public static final String UA = "ua";
	public static final String CLIENT_TYPE = "clientType";
	public static final String SP_ID = "spId";
	public static final String AUTH_FLAG = "authFlag";

	/**
	 * All lower case; SESSION_ID_UPPER holds sessionID and SDK_SESSION_ID holds sdkSessionId.
	 */
	public static final String SESSION_ID = "sessionid";
	public static final String REQ = "req";
	public static final String MS = "ms";
	public static final String LOCAL_MSISDN = "loaclMsisdn";

	/**
	 * transactionid, dicecode and needpw are among the keywords XmlDom.parseResponse turns into
	 * child tags, so their values can be read back with XmlNode.get and these constants.
	 */
	public static final String TRANSACTION_ID = "transactionid";
	public static final String DICE_CODE = "dicecode";
	public static final String NEED_PW = "needpw";

	public static final String NEW_PASSWORD = "newPassword";
	public static final String NEW_PWD = "newPwd";
	public static final String OLD_PWD = "oldPwd";

	public static final String IDENTITY_ID = "identityID";
	/**
	 * CP_PARAM_ALT further down holds the same cpparam value.
	 */
	public static final String CP_PARAM = "cpparam";
	public static final String NEED_TEL = "needTel";

	public static final String TEL = "tel";

	/**
	 * These leaderboard keys use underscores, while the keys around them are camel case.
	 */
	public static final String LEADERBOARD_ID = "leaderboard_id";
	public static final String LEADERBOARD_TYPE = "leaderboard_type";
	public static final String DATA_SPAN = "data_span";
	public static final String PAGE_NO = "pageNo";
	public static final String PAGE_SIZE = "pageSize";

	public static final String TELS = "tels";
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String ACCOUNT_NAME = "accountName";
	/**
	 * Same value as ACCOUNT_NAME, so either constant yields the key accountName.
	 */
	public static final String ACCOUNT_NAME_2 = "accountName";
	public static final String TELNO = "telno";
	public static final String COMBINATION = "combination";

	public static final String U_ACCOUNT = "uAccount";
	/**
	 * Fully upper case; because matching is exact, vericode in lower case would be a different
	 * key.
	 */
	public static final String VERICODE = "VERICODE";

	public static final String FROM = "from";
	/**
	 * Capital P; PI further down holds lower-case pi, which is a separate key.
	 */
	public static final String PI_UPPER = "Pi";
	public static final String TYPE = "type";
	/**
	 * Same value as TYPE.
	 */
	public static final String TYPE_2 = "type";
	public static final String IS_P = "isP";
	public static final String D_ID = "dID";
	public static final String D_ID_ALT = "dId";
	public static final String CP_ID = "cpId";
	/**
	 * chId with a capital I. CH_ID_CAP holds all lower-case chid, and CHANNEL_ID is a third,
	 * separate key.
	 */
	public static final String CH_ID = "chId";
	public static final String CH_ID_CAP = "chid";
	public static final String DEPOSIT = "deposit";
	public static final String TRD = "trd";
	public static final String CIF = "cif";
	public static final String CPW = "cpw";
	public static final String UNIQ_ID = "uniqId";
	public static final String CHANNEL_ID = "channelId";
	public static final String PI = "pi";

	public static final String CONSUME_CODE = "consumeCode";
	public static final String PASSWORD = "password";

	/**
	 * Hyphenated key, as is ENCRYPT_IMSI, unlike the camel-case keys elsewhere.
	 */
	public static final String RANDOM_CODE = "Random-Code";

	public static final String LOGIN_TYPE = "loginType";
	public static final String UB = "ub";
	public static final String SIGNER = "signer";
	public static final String ENCRYPT_IMSI = "Encrypt-IMSI";

	public static final String GLOBAL_AUTH = "globalAuth";

	public static final String AUTH_TYPE = "authType";
	public static final String PKG_IDS = "pkgIDs";
	public static final String SERVICE_ID = "serviceId";
	public static final String VERSION_CODE = "versionCode";
	public static final String CP_PARAM_ALT = "cpparam";

	public static final String OPEN_USER_ID = "openUserId";
	public static final String OPR_TYPE = "oprType";
	public static final String SDK_SESSION_ID = "sdkSessionId";
	public static final String NETWORK_TYPE = "networkType";

	public static final String USER_NAME = "user_name";
	public static final String USER_PWD = "user_pwd";
	public static final String MSG_ID = "msgId";
	public static final String VCODE = "vcode";

	public static final String CODE_ORDER = "codeOrder";
	public static final String OPERATION_TYPE = "operationType";
	public static final String MAIL = "mail";
	/**
	 * Same value as PASSWORD.
	 */
	public static final String PASSWORD_ALT = "password";
	public static final String IS_AUTO_LOGIN = "isAutoLogin";
	public static final String R_TYPE = "rType";
	public static final String NC = "nc";
	public static final String IS_LOCAL_ACCOUNT = "isLocalAccount";

	public static final String CARD_PASSWORD = "cardPassword";
	public static final String RECEIVE_SMS_PHONE = "receiveSmsPhone";
	public static final String CS = "cs";

	public static final String U_TYPE = "uType";
	public static final String FROM_DATE = "fromDate";
	public static final String TO_DATE = "toDate";
	public static final String START_NOTE = "startNote";
	public static final String NOTE_NO = "noteNo";
	/**
	 * cID; CID further down holds all lower-case cid.
	 */
	public static final String CID_UPPER = "cID";

	public static final String SUBCRIBE_FROM = "subcribeFrom";
	public static final String PROP_ID = "propID";
	public static final String EXCHANGE_CODE = "exchangeCode";
	public static final String VERIFY_CODE = "verifyCode";
	/**
	 * packageID, with upper-case ID; PACKAGE_ID holds packageId and PKG_ID holds pkgId.
	 */
	public static final String PACKAGE_ID_CAP = "packageID";
	public static final String SIGNATURE = "signature";
	public static final String PWD_PAY = "pwdPay";
	public static final String USER_TOKEN = "userToken";
	public static final String CID = "cid";

	public static final String PACKAGE_ID = "packageId";
	public static final String PROPS_ID = "propsId";
	public static final String PKG_ID = "pkgId";
	public static final String CHARGE_ID = "chargeid";
	public static final String CLIENT_VOUCHER = "clientVoucher";
	public static final String UID = "uid";

	public static final String NICKNAME = "nickname";
	public static final String IMSI = "imsi";
	public static final String GAME_ID = "gameId";
	public static final String BIZ_ID = "bizId";

	public static final String BRAND_NUM = "brandNum";
	public static final String CITY_NUM = "cityNum";
	public static final String RECHARGE_POINT = "rechargePoint";

	/**
	 * Counterparts of SESSION_ID and SDK_VERSION that differ from them only in letter case.
	 */
	public static final String SESSION_ID_UPPER = "sessionID";
	public static final String SDK_VERSION_UPPER = "SDKVersion";
	public static final String GAME_TYPE = "gameType";
	/**
	 * contentID; CONTENT_ID holds contentId.
	 */
	public static final String CONTENT_ID_UPPER = "contentID";
	public static final String ACCOUNT = "account";
	public static final String CLIENT_PLATFORM = "clientPlatform";

}
