package cn.cmgame.billing.util;

/**
 * Shared values of the billing SDK. The storage-key suffixes IMSI, encryptedImsi, PI and
 * STORE_KEY_SUFFIX are written and read under different names for the same keys, so
 * BillingManager sets them to one value; likewise ub and LINE_BREAK_TOKEN name one line-break
 * marker.
 */
public class Const {

    public enum DiscountType {
        NONE, DISCOUNT, PROMOTION, DIS_PRO
    }

    /** The SIM's IMSI (fields of orders), also the suffix of stored keys. */
    public static String IMSI = "";
    public static String encryptedImsi = "";
    public static String PI = "";
    public static String STORE_KEY_SUFFIX = "";

    public static String SDK_SESSION_ID = "";
    public static String DEVICE_ID = "";
    public static String APP_ID = "";
    /** The game's pay code and id for the leaderboard (set by LeaderboardManager). */
    public static String PAY_CODE = "";
    public static String GAME_ID = "";
    /** Four digits sent with the login SMS and the token query. */
    public static String randomCode = "";
    public static String versionId = "";
    public static String pushPackageId = "";

    public static final String LINE_BREAK_TOKEN = "<br>";
    public static final String ub = LINE_BREAK_TOKEN;

    public static final String LAST_ANNOUNCE_TIME = "last_announce_time";

    public static final long ANNOUNCE_INTERVAL = 24 * 60 * 60 * 1000L;
    public static final long USER_INFO_REFRESH_INTERVAL = 24 * 60 * 60 * 1000L;
    /** A picture verification code is valid for two minutes. */
    public static final long PIC_CODE_EXPIRY = 2 * 60 * 1000L;
}
