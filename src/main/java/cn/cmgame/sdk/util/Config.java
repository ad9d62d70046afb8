/*
 * Holds SDK-wide constants and shared static settings: version and platform strings, the charset
 * used to turn strings into bytes, HTTP method names, signature header names, network type values
 * and a shared date format. channelId, APP_ID, packageName, currentHost and sessionToken are plain
 * public statics with no synchronization, so they must be set before other code reads them.
 */
package cn.cmgame.sdk.util;

import java.text.DateFormat;

public class Config {

    public static final String SDK_VERSION_NAME = "1.8";
    /**
     * 渠道ID
     */
    public static String channelId  = "";
    /**
     * 平台名称
     */
    public static final String PLATFORM = "Android";
    public static final String VERSION = "20018";

    /**
     * 需求编号/项目编号
     */
    public static String APP_ID   = "";
    public static String packageName = "";
    public static String appKeyPrefix;

    public static final String SIGNATURE_RSA_HEADER   = "Signature-OF-RSAUtils";
    public static final String SIGNATURE_SECRET_HEADER    = "Signature-OF-Secret";

    public static final String TEST_HOST      = "10.0.0.172";
    public static final int TYPE_UNKNOWN  = -1;

    /*************************
     * 通信相关
     *************************/

    public static final String SCHEME_HTTP    = "http";
    /**
     * RequestSigner and DesCrypto use this when turning strings into bytes, and DataStore does the
     * same for stored keys and values, so changing it changes every signature and every stored
     * key.
     */
    public static final String CHARSET    = "UTF-8";

    public static final String METHOD_POST    = "POST";
    public static final String METHOD_GET     = "GET";
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public static String ANNOUNCE_PACKAGE_KEY = "announcepackagekey";
    /**
     * Although the field is long, the product is computed in int arithmetic; 86,400,000 fits
     * easily within int range.
     */
    public static long ONE_DAY_MILLIS   = 24 * 60 * 60 * 1000;

    /**
     * 当前请求的服务器地址
     */
    public static String currentHost;

    /**
     * sessionToken
     */
    public static String sessionToken;

    public static final String PLACEHOLDER_ID     = "@@@@@@@@@";
    public static final String ZERO_ID        = "0000000000";


    public static final String BASE_URL = "http://gamecenter.example" + "/gamecenter";

    public static final int TYPE_NONE = 0;


    public enum NetworkType
    {
        NONE, WIFI,
        CMWAP, CMNET,
        UNIWAP, UNINET,
        CTWAP, CTNET
    }

    /********************************
     * 其他
     ********************************/

    public static final DateFormat DATE_FORMAT = Utils
            .createDateFormat( "yyyy-MM-dd HH:mm:ss" );

}
