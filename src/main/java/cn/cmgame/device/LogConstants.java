/*
 * Constants shared by the logging code: charset and fallback strings, HTTP method names, endpoints
 * for upgrade and event logs, and the keys under which device and event fields are reported. It
 * also holds one mutable static, lastLogValue, and a single DateFormat that Utils.createDateFormat
 * builds when the class loads.
 */
package cn.cmgame.device;

import java.text.DateFormat;

import cn.cmgame.sdk.util.Utils;

public class LogConstants {

    public static final String BRAND = "brand";
    /**
     * Charset name used by CryptoUtil for key bytes, plaintext bytes and decoded strings.
     */
    public static final String UTF8_CHARSET = "UTF-8";
    /**
     * Fallback returned by the DeviceInfo identifier getters when a value is unavailable.
     */
    public static final String DEFAULT_ZERO = "0";
    // log upgrade info url
    public static final String LOG_UPGRADE_URL = "http://logs.example/behaviorLogging/upgradeLogging/accept?";
    public final static String HTTP_GET = "GET";
    public final static String HTTP_POST = "POST";
    public final static String HTTP_DELETE = "DELETE";
    public final static String HTTP_PUT = "PUT";
    // log field
    public static final String SDK_SESSION_ID_KEY = "sdkSessionId";
    public static final String SDK_TYPE_KEY = "sdkType";
    public static final String SDK_VER_KEY = "sdkVer";
    public static final String LOG_VER_KEY = "logVer";
    public static final String SERVICE_TYPE_KEY = "serviceType";
    public static final String INSTALL_FLAG_KEY = "installFlag";
    public static final String START_FLAG_KEY = "startFlag";
    public static final String UUID_KEY = "uuid";
    public static final String IMEI_KEY = "imei";
    public static final String MAC_ADDR_KEY = "macAddr";
    public static final String OPERATOR_KEY = "operator";
    public static final String INVOKE_TIME_KEY = "invokeTime";
    public static final String EVENT_INVOKE_TIME_KEY = "eventInvokeTime";
    public static final String EVENT_TYPE_KEY = "eventType";
    public static final String SCREEN_KEY = "screen";
    public static final String OS_KEY = "os";
    public static final String IS_ROOTED_KEY = "isRooted";
    public static final String SMS_FIREWALL_KEY = "smsFirewall";
    public static final String PACKAGE_NAME_KEY = "packageName";
    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String VERSION_NAME_KEY = "versionName";
    public static final String VERSION_CODE_KEY = "versionCode";
    public static final String LOCATION = "location";
    public static final String MODEL = "model";
    public static final String NETWORK = "network";
    public static final String PACKER_KEY = "packer";
    public static final String CP_ID_KEY = "cpId";
    public static final String TEL_KEY = "tel";
    public static final String UID_KEY = "uid";
    public static final String IMSI_KEY = "imsi";
    public static final String CONTENT_ID_KEY = "contentId";
    public static final String CHANNEL_ID_KEY = "channelId";
    public static final String EVENT_LOG_URL = "http://logs.example/behaviorLogging/eventLogging/accept?";
    /**
     * The only non-final field here, so its value is shared by every caller in the process.
     */
    public static String lastLogValue = "";
    /**
     * Created once at class load with a 24-hour pattern that includes seconds.
     */
    public static final DateFormat DATE_FORMAT = Utils.createDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Named network kinds; DeviceInfo.getApnCode reports string codes rather than these values.
     */
    public enum NetworkType {
        NONE, WIFI, CMWAP, CMNET, UNIWAP, UNINET, CTWAP, CTNET,
    }
}
