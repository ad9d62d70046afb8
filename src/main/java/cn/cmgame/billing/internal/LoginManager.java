/*
 * Manages the user's login state for the billing SDK. It keeps a one-key user (logged in by device
 * number or token) and an account user (logged in by password or dynamic code), and reports the
 * outcome to the game's login callback. The main path is login() into loginFlow(), which picks a
 * route from SMS availability, network type and proxy state. The token route may first send an SMS
 * carrying device data, then poll getUserToken up to three times 8 s apart, then call the login
 * endpoint. Responses fill the shared primaryUser, secondaryUser and blackUserInfo fields, and
 * onLoginResult persists identity, phone and pay password under keys built from the encrypted
 * IMSI. The constructor makes each instance the process-wide singleton, and the static helpers and
 * callbacks reach it through getInstance().
 */
package cn.cmgame.billing.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.ui.LoginAccountView;
import cn.cmgame.billing.ui.LoginAutoView;
import cn.cmgame.billing.ui.LoginPwdView;
import cn.cmgame.billing.ui.ViewLauncher;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.StatisticsReporter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsHelper;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.Codec;
import cn.cmgame.sdk.util.Config;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DesCrypto;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlDom;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.stats.EventLogger;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;

/**
 * Per-SIM values are stored in DataStore under keys that include Const.encryptedImsi. Values saved
 * for one IMSI are therefore not read back once the current IMSI differs.
 */
public class LoginManager {

    /**
     * Singleton slot, assigned by every constructor call and never cleared in this class, so the
     * most recently built instance serves all static callers.
     */
    private static LoginManager instance;
    private Context mContext;
    /**
     * Filled only when the SDKClientVoucher response parses as an XmlNode; stays null until then,
     * so getClientVoucher can return null.
     */
    private String clientVoucher;
    /** -- 用户信息 -- **/
    private XmlNode primaryUser; // 一键登录用户信息
    private XmlNode secondaryUser; // 次要登录方式用户信息（账号登录）
    /**
     * Rebuilt by checkBlackUser on each device, token, account or dynamic-code response.
     * isBlackUser2 and isSecondConfirmUser read it before the stored local user, and onLoginResult
     * persists it through saveLocalUser.
     */
    private XmlNode blackUserInfo; // 黑名单用户信息
    /**
     * Cache only: getLoginRule reloads it from internal storage on every call, so a value set
     * through setLoginRule is replaced on the next read.
     */
    private String loginRule;
    /**
     * Game info from BillingManager, captured once in the constructor; it supplies usr-tb-cid,
     * usr-tb-chid and usr-tb-cpid, and the login methods read it without a null check.
     */
    private XmlNode channelConfig;
    /**
     * Counts consecutive getUserToken failures in retryTokenFetch; reset to 0 on a successful
     * fetch and whenever sendLoginSms starts a new SMS round.
     */
    private int tokenRetryCount = 0;
    public final static int STATUS_IDLE = 0;
    public final static int STATUS_SUCCESS = 1;
    public final static int STATUS_FAILED = 2;
    /**
     * When tokenRetryCount reaches this value the token loop stops and the login is reported as
     * failed, so at most three fetches are made per SMS round.
     */
    private final static int TOKEN_RETRY_LIMIT = 3;
    /**
     * Delay both between a sent login SMS and the first token fetch, and between failed token
     * fetches.
     */
    private final static int RETRY_DELAY_MS = 8000;
    private final static int SMS_RETRY_LIMIT = 2;
    /**
     * Counts failed device-number logins in loginWithRetry; two attempts are made before the
     * failure is passed on.
     */
    private int loginRetryCount = 0;
    private final static String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
    private static String TAG = "GameLogin";
    /**
     * Token sent by loginByToken. It is set by validateSavedToken or by a fresh fetch, and cleared
     * when a new login SMS is sent, so a stale token is not reused.
     */
    private static String userToken;
    private boolean autoLoginEnabled = false;
    /**
     * Reported with smsDesc as event E0007. sendLoginSms sets "1" when the send succeeds, "2" when
     * it fails or times out, and "0" when no SMS could be sent.
     */
    public static String smsResult = "0";
    /**
     * Describes the SMS situation. sendLoginSms sets it from install state and timer mode;
     * checkSmsSentToday, onLoginResult and loginWithRetry overwrite it for the not-sent cases.
     */
    public static String smsDesc = "0";
    // 短信限额数据缓存
    private XmlNode cachedUser;
    /**
     * Decrypted phone number set by getClientTel; loginIfNeeded asks the server for it only while
     * this is empty.
     */
    private String accountName;

    /**
     * Starts the client-voucher request at once. That request is skipped silently when
     * BillingManager has no game info, which leaves channelConfig null.
     */
    public LoginManager(Context context, XmlNode primaryUser, XmlNode secondaryUser) {
        this.mContext = context;
        this.channelConfig = BillingManager.getInstance().getGameInfo();
        this.primaryUser = primaryUser;
        this.secondaryUser = secondaryUser;
        instance = this;
        fetchClientVoucher(null);
        Utils.log("GameSDK", "LOGIN>>RULE>>" + getLoginRule(), true);
    }

    /**
     * Builds an instance on first use with the application context and no users; the constructor
     * stores it in instance, so later calls return that same object.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            return new LoginManager(BillingManager.getAppContext(), null, null);
        }
        return instance;
    }

    /**
     * '@' in the device id is replaced because sendLoginSms joins its fields with '@'; for example
     * "12@34" becomes "12034". A missing id is sent as ten zeros so the SMS still has that field.
     */
    private static String getDeviceIdOrDefault() {
        String uniqueDeviceId = BillingManager.getDeviceId(false);
        if (TextUtils.isEmpty(uniqueDeviceId)) {
            return "0000000000";
        }
        return uniqueDeviceId.replace("@", "0");
    }

    /**
     * Accepts the stored "<imsi>_TOKEN" entry only when it parses as token#EM#IMSI, the token is
     * non-empty and the stored IMSI equals the current one. On success it also sets the static
     * userToken, so calling it is not free of side effects.
     */
    private boolean validateSavedToken() {
        Utils.log("GameSDK", "Validate token that saved in local file...");
        String savedTokenValue;
        String keypath = Const.encryptedImsi + "_TOKEN";
        savedTokenValue = DataStore.getExternalData(this.mContext, keypath);
        if (TextUtils.isEmpty(Const.encryptedImsi) || TextUtils.isEmpty(savedTokenValue)) {
            return false;
        }
        XmlNode node = LoginManager.parseToken(savedTokenValue);
        if (node == null || TextUtils.isEmpty(node.get("usertoken")) || !Const.encryptedImsi.equals(node.get("mIMSI"))) {
            return false;
        }
        LoginManager.userToken = node.get("usertoken");
        return true;
    }

    /**
     * Returns null until a voucher response has been parsed.
     */
    public static String getClientVoucher() {
        return LoginManager.getInstance().clientVoucher;
    }

    /**
     * Event type 9 records a login attempt; null or empty mode and account are sent as empty
     * strings so the map never holds null.
     */
    public static void reportLoginEvent(Context context, String eventId, String loginMode, String loginAccount) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put("eventType", "9");
        logMap.put("eventId", eventId);
        logMap.put("loginMode", TextUtils.isEmpty(loginMode) ? "" : loginMode);
        logMap.put("loginAccount", TextUtils.isEmpty(loginAccount) ? "" : loginAccount);
        EventLogger.logEvent(context, logMap, null);
    }

    /**
     * Fetches per-type SMS money limits. On success it caches the list in the singleton, records
     * today's key so needSmsLimitQuery skips further queries that day, drops the stored
     * per-purchase money value, and persists the list as XML under "<imsi>_LOCAL_SMS_LIMIT". When
     * the response lacks limitMoneyList it returns before anything is stored or reported.
     */
    public static void querySmsLimitMoney() {
        RequestParams params = new RequestParams();
        final long operationTime = System.currentTimeMillis();
        ListenerBillingProvider queryProvider = new ListenerBillingProvider(params) {
            @Override
            public String getUrl() {
                return "http://billing.example/egsb/otherPay/querySMSLimitMoney";
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public void onParsed(Object parsedData) {
                if (parsedData instanceof XmlNode) {
                    XmlNode moneyLimitListNode = ((XmlNode) parsedData).findNode("limitMoneyList");
                    if (moneyLimitListNode == null) {
                        return;
                    }
                    // This "localtime" stamp is the start point isLimitReached measures the limit
                    // cycle from.
                    String localTimeMillis = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
                    String dateToday = LoginManager.todayDateKey(true);
                    moneyLimitListNode.set("localtime", localTimeMillis);
                    LoginManager.getInstance().setCachedUser(moneyLimitListNode);
                    Utils.log(TAG, "today1:" + dateToday);
                    // Game type two keeps its own "online" keys, so each game type has a separate
                    // daily query marker and money value.
                    if (!BillingManager.isGameTypeTwo()) {
                        DataStore.setExternalData(mContext, "last_get_limit_sms_" + Const.encryptedImsi, dateToday);
                        DataStore.removeExternalData(mContext, "last_sms_money__" + Const.encryptedImsi);
                    } else {
                        DataStore.setExternalData(mContext, "last_get_limit_sms_online" + Const.encryptedImsi, dateToday);
                        DataStore.removeExternalData(mContext, "last_sms_money_online_" + Const.encryptedImsi);
                    }
                    String localKey = String.valueOf(Const.encryptedImsi) + "_LOCAL_SMS_LIMIT";
                    DataStore.setExternalData(mContext, localKey, XmlDom.toXmlString(moneyLimitListNode, true));
                }
                StatisticsReporter.getInstance().report(mContext, "querySMSLimitMoney", operationTime, "0");
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                StatisticsReporter.getInstance().report(mContext, "querySMSLimitMoney", operationTime, errorCode);
            }
        };
        queryProvider.launch();
    }

    /**
     * True when no query date is stored for the current game type or it differs from today's key,
     * so a successful query suppresses further ones until the calendar day changes.
     */
    private boolean needSmsLimitQuery() {
        String currentDateKey = LoginManager.todayDateKey(true);
        String savedDateKey = !BillingManager.isGameTypeTwo() ? DataStore.getExternalData(mContext, "last_get_limit_sms_" + Const.encryptedImsi) : DataStore.getExternalData(mContext, "last_get_limit_sms_online" + Const.encryptedImsi);
        Utils.log(TAG, "val:" + savedDateKey);
        Utils.log(TAG, "today:" + currentDateKey);
        if (TextUtils.isEmpty(savedDateKey) || !savedDateKey.equals(currentDateKey)) {
            return true;
        }
        return false;
    }

    /**
     * Runs the type "2" announcement query on a new plain thread, off the caller's thread.
     */
    private void startBackgroundSync() {
        new Thread() {
            @Override
            public void run() {
                SubscribeManager.getInstance().queryAnnouncementByType("2");
            }
        }.start();
    }

    /**
     * Reports the SMS outcome first on every call. A saved phone number with no SMS sent turns
     * smsDesc into "2". Only STATUS_SUCCESS persists data: identity, phone and pay password come
     * from primaryUser when present, black users skip the announcement and package-auth requests,
     * and saveLocalUser ignores a null blackUserInfo.
     */
    private void onLoginResult(int status) {
        Utils.log(TAG, "onLoginResult:" + status);
        if (!TextUtils.isEmpty(getSavedPhoneNumber()) && "0".equals(smsResult)) {
            smsDesc = "2";
        }
        reportSmsResult(mContext, smsResult, smsDesc);
        if (status == STATUS_SUCCESS) {
            if (primaryUser != null) {
                saveIdentityId(primaryUser.get("identityid"));
                savePhoneNumber(primaryUser.get("tel"));
                savePayPwd(primaryUser.get("pwdpay"));
                updateAvatar(primaryUser);
                ChargeRequests.refreshChargeRules(mContext);
                SubscribeManager.getInstance().setUserInfo(primaryUser);
                SubscribeManager.refresh(1000);
                if (!isBlackUser2(mContext)) {
                    startBackgroundSync();
                }
            }
            if (!isBlackUser2(mContext)) {
                SubscribeManager.getInstance().fetchPackageItemAuth();
            }
            saveLocalUser(blackUserInfo);
            RechargeManager.checkMarketUpdate(mContext);
        }
    }

    /**
     * Event type 10 mirrors reportLoginEvent but fills registerMode and registerAccount, again
     * turning null or empty values into "".
     */
    public static void reportRegisterEvent(Context context, String eventId, String loginMode,
                                           String loginAccount) {
        HashMap<String, String> logMap = new HashMap<String, String>();
        logMap.put("eventType", "10");
        logMap.put("eventId", eventId);
        logMap.put("registerMode", TextUtils.isEmpty(loginMode) ? "" : loginMode);
        logMap.put("registerAccount", TextUtils.isEmpty(loginAccount) ? ""
                : loginAccount);
        EventLogger.logEvent(context, logMap, null);
    }

    /**
     * Asks the server for this device's phone number. A non-empty decrypted tel is stored as
     * accountName, passed to the callback and then saved; an empty one fails with the server's
     * message. Success statistics are reported only when the response parsed as an XmlNode.
     */
    public static void getClientTel(final ResultCallback2 callback) {
        final long start = System.currentTimeMillis();
        ListenerBillingProvider provider = new ListenerBillingProvider() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
                StatisticsReporter.getInstance().report(mContext, "getclientTel", start, code);
            }

            @Override
            public String getUrl() {
                return "http://billing.example/egsb/authentication/getclientTel";
            }

            @Override
            public void onParsed(Object data) {
                if (data instanceof XmlNode) {
                    XmlNode node = (XmlNode) data;
                    String tel = DesCrypto.decryptFromHex(Codec.decode(node.get("tel")), ENCRYPT_KEY);
                    if (!TextUtils.isEmpty(tel)) {
                        Utils.log(TAG, "decryptTel:" + tel + ";GameLogin.getInstance():"
                                + LoginManager.getInstance());
                        LoginManager.getInstance().setAccountName(tel);
                        if (callback != null) {
                            callback.onSuccess(tel);
                        }
                        LoginManager.instance.savePhoneNumber(tel);
                    } else if (callback != null) {
                        callback.onFailure(node.get("message"));
                    }
                    StatisticsReporter.getInstance().report(mContext, "getclientTel", start, "0");
                }
            }
        };
        provider.launch();
    }

    /**
     * Result codes sent to the game: with a user, 1 when currentFlag is true and 2 otherwise, plus
     * the identityid; without one, 11 or 22 with "User is null". login() passes true for the
     * one-key path and false for the account path.
     */
    private void notifyLoginCallback(boolean currentFlag, XmlNode user) {
        if (BillingManager.getInstance() != null) {
            GameInterface.ILoginCallback loginCallback = BillingManager.getInstance().getLoginCallback();
            if (loginCallback != null) {
                if (user == null) {
                    loginCallback.onResult(currentFlag ? 11 : 22, null, "User is null");
                } else {
                    loginCallback.onResult(currentFlag ? 1 : 2,
                            user.get("identityid"), null);
                }
            }
        }
    }

    /**
     * Device-number login (loginType 1). The response body is parsed here, and an unparsable body
     * becomes error "-1". A status of "0" or 601210003 counts as success: statistics, callback
     * with primaryUser, then the login time is stamped.
     */
    private void loginByDeviceNumber(final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("loginType", "1");
        params.put("gameId", "");
        params.put("contentId", channelConfig.get("usr-tb-cid"));
        params.put("channelId", channelConfig.get("usr-tb-chid"));
        params.put("needTel", "1");
        final long operation_start = System.currentTimeMillis();
        ListenerBillingProvider loginProvider = new ListenerBillingProvider(params) {

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public void onResponse(int statusCode, byte[] responseBody, Header[] headers) {
                String response = new String(responseBody).trim();
                XmlNode rootNode = XmlDom.parseXml(response);
                if (rootNode != null) {
                    onParsed(rootNode);
                } else {
                    onError("-1", "请求失败，请稍后重试！");
                }
            }

            @Override
            public void onParsed(Object result) {
                try {
                    XmlNode node = (XmlNode) result;
                    // primaryUser is replaced before the status check, so a rejected response
                    // still overwrites it, possibly with null.
                    primaryUser = node.findNode("userinfo");
                    decryptTelField(primaryUser);
                    checkBlackUser(node);
                    String statusCode = node.get("status");
                    String statusMessage = node.get("message");
                    // Any status other than these two is routed to onError; 601210003 also makes
                    // checkBlackUser mark the user as black.
                    if (!"0".equals(statusCode) && !String.valueOf(601210003L).equals(statusCode)) {
                        onError(statusCode, statusMessage);
                    } else {
                        StatisticsReporter.getInstance().report(mContext, "login", operation_start, statusCode);
                        if (callback != null) {
                            callback.onSuccess(primaryUser);
                        }
                        recordLoginTime(primaryUser);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    onError("-2", "请求失败，请稍后重试！");
                    return;
                }
            }

            @Override
            public void onError(String statusCode, String statusMessage) {
                if (callback != null) {
                    callback.onFailure(statusCode, statusMessage);
                }
                StatisticsReporter.getInstance().report(mContext, "login", operation_start, statusCode);
            }

            @Override
            public String getUrl() {
                return "http://billing.example/egsb/access/login";
            }
        };
        loginProvider.launch();
    }

    /**
     * Builds "year-month-day-" followed by "true" or "false". The month is shifted by one because
     * Calendar.MONTH starts at 0, and month and day are not zero-padded, so stored keys match only
     * keys built the same way.
     */
    public static String todayDateKey(boolean withSuffix) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        return String.valueOf(year) + "-" + month + "-" + day + "-" + withSuffix;
    }

    /**
     * Event E0007 carries smsResult and smsDesc; it is sent from onLoginResult, checkSmsSentToday
     * and the non-timer SMS callbacks.
     */
    private void reportSmsResult(Context context, String resultCode, String descCode) {
        HashMap<String, String> logMap = new HashMap<String, String>();

        logMap.put("eventType", "7");
        logMap.put("eventId", "E0007");
        logMap.put("smsResult", resultCode);
        logMap.put("smsDescn", descCode);
        EventLogger.logEvent(context, logMap, null);
    }

    /**
     * Downloads the avatar and caches the bitmap under "<imsi>_last_user_icon", the key
     * getUserIcon scans for; a failed download is ignored.
     */
    private void updateAvatar(XmlNode user) {
        if (user != null && !TextUtils.isEmpty(user.get("avatar"))) {
            Utils.sendRequest(user.get("avatar"), new ResultCallback() {
                @Override
                public void onSuccess(Object responseData) {
                    String localKey = String.valueOf(Const.encryptedImsi) + "_" + "last_user_icon";
                    BillingManager.getInstance().getDialogHelper().cacheBitmap((Bitmap) responseData, localKey);
                }

                @Override
                public void onFailure(String errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Token login (loginType 2) using the static userToken, with the same success rule as the
     * device-number login. The E0009_1 event with the tel is logged whenever primaryUser is
     * non-null, whatever the status. A rejected status therefore logs one event without the tel
     * from onError and one with it.
     */
    private void loginByToken(final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("loginType", "2");
        params.put("gameId", "");
        params.put("contentId", channelConfig.get("usr-tb-cid"));
        params.put("channelId", channelConfig.get("usr-tb-chid"));
        params.put("userToken", userToken);
        params.put("needTel", "1");
        final long start = System.currentTimeMillis();
        ListenerBillingProvider loginProvider = new ListenerBillingProvider(params) {
            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public void onResponse(int statusCode, byte[] body, Header[] headers) {
                String response = new String(body).trim();
                XmlNode rootNode = XmlDom.parseXml(response);
                if (rootNode != null) {
                    onParsed(rootNode);
                } else {
                    onError("-1", "请求失败，请稍后重试！");
                }
            }

            @Override
            public void onParsed(Object result) {
                try {
                    XmlNode node = (XmlNode) result;
                    primaryUser = node.findNode("userinfo");
                    decryptTelField(primaryUser);
                    checkBlackUser(node);
                    String statusCode = node.get("status");
                    String statusMessage = node.get("message");
                    if (!"0".equals(statusCode) && !String.valueOf(601210003L).equals(statusCode)) {
                        onError(statusCode, statusMessage);
                    } else {
                        StatisticsReporter.getInstance().report(mContext, "login", start, statusCode);
                        if (callback != null) {
                            callback.onSuccess(primaryUser);
                        }
                        recordLoginTime(primaryUser);
                    }
                    if (primaryUser != null) {
                        reportLoginEvent(mContext, "E0009_1", "2", primaryUser.get("tel"));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    onError("-2", "请求失败，请稍后重试！");
                }
            }

            @Override
            public void onError(String statusCode, String statusMessage) {
                if (callback != null) {
                    callback.onFailure(statusCode, statusMessage);
                }
                reportLoginEvent(mContext, "E0009_1", "2", null);
                StatisticsReporter.getInstance().report(mContext, "login", start, statusCode);
            }

            @Override
            public String getUrl() {
                return "http://billing.example/egsb/access/login";
            }
        };
        loginProvider.launch();
    }

    /**
     * The server sends tel as encoded hex ciphertext; it is decrypted in place so later reads of
     * "tel" see the plain number. Empty values are left as they are.
     */
    private void decryptTelField(XmlNode userNode) {
        if (userNode != null) {
            String rawField = userNode.get("tel");
            if (!TextUtils.isEmpty(rawField)) {
                userNode.set("tel", DesCrypto.decryptFromHex(Codec.decode(rawField), ENCRYPT_KEY));
            }
        }
    }

    /**
     * Success resets the counter; a non-empty token is stamped with the current IMSI, saved, and
     * used for loginByToken, while an empty token fails at once with "2". On failure: the first
     * two failures schedule another try after 8 s, and the third reports STATUS_FAILED and fails
     * the callback. new Handler() binds to the calling thread's Looper, so this must run on a
     * thread that has one.
     */
    private void retryTokenFetch(final ResultCallback callback) {
        fetchUserToken(new ResultCallback() {
            @Override
            public void onSuccess(Object responseData) {
                XmlNode node = (XmlNode) responseData;
                tokenRetryCount = 0;
                if (!TextUtils.isEmpty(node.get("usertoken"))) {
                    node.set("mIMSI", Const.encryptedImsi);
                    LoginManager.userToken = node.get("usertoken");
                    saveUserToken(node);
                    loginByToken(callback);
                } else if (callback != null) {
                    callback.onFailure("-1", "2");
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                tokenRetryCount += 1;
                if (tokenRetryCount == LoginManager.TOKEN_RETRY_LIMIT) {
                    onLoginResult(LoginManager.STATUS_FAILED);
                    if (callback != null) {
                        callback.onFailure("-1", "2");
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryTokenFetch(callback);
                        }
                    }, LoginManager.RETRY_DELAY_MS);
                }
            }
        });
    }

    /**
     * Stores the token as token#EM#IMSI under "<imsi>_TOKEN", the form parseToken splits and
     * validateSavedToken checks.
     */
    private void saveUserToken(XmlNode tokenNode) {
        String token = tokenNode.get("usertoken");
        String IMSI = tokenNode.get("mIMSI");
        if (tokenNode != null && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(IMSI)) {
            // 存储格式：token#EM#IMSI
            String dataValue = String.valueOf(token) + "#EM#" + IMSI;
            DataStore.setExternalData(mContext, String.valueOf(Const.encryptedImsi) + "_TOKEN", dataValue);
        }
    }

    /**
     * Sends the same Const.randomCode that sendLoginSms put into the last login SMS, together with
     * the encrypted IMSI, so the token request refers to that SMS. The raw response object goes to
     * the callback without checks.
     */
    public static void fetchUserToken(final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("Random-Code", Const.randomCode);
        params.put("Encrypt-IMSI", Const.encryptedImsi);
        final long startTime = System.currentTimeMillis();
        ListenerBillingProvider provider = new ListenerBillingProvider(params) {
            @Override
            public String getUrl() {
                return "http://billing.example/egsb/authentication/getUserToken";
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
                StatisticsReporter.getInstance().report(mContext, "getUserToken", startTime, errorCode);
            }

            @Override
            public void onParsed(Object parsedData4) {
                if (callback != null) {
                    callback.onSuccess(parsedData4);
                }
                StatisticsReporter.getInstance().report(mContext, "getUserToken", startTime, "0");
            }
        };
        provider.launch();
    }

    /**
     * Without a known account name it first asks for the client tel. Success leads to a
     * device-number login with retry; failure falls back to the saved token or a new login SMS.
     */
    public static void loginIfNeeded(final ResultCallback callback) {
        if (TextUtils.isEmpty(LoginManager.getInstance().getAccountName())) {
            getClientTel(new ResultCallback2() {
                @Override
                public void onSuccess(String str) {
                    getInstance().loginWithRetry(callback);
                }

                @Override
                public void onFailure(String str) {
                    getInstance().loginWithSavedToken(callback);
                }
            });
        } else {
            getInstance().loginWithRetry(callback);
        }
    }

    /**
     * Decrypts the response's accountname and compares it with the saved phone number to decide
     * blackUserInfo. A stored local user with the same number and status 601210003 is flagged
     * black. Otherwise that status with no saved number or a matching one yields a new black node
     * and returns early. Any other case adopts the response's userinfo node.
     */
    private void checkBlackUser(XmlNode user) {
        Utils.log(TAG, "checkBlackUser");
        String currentTime = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
        String phoneNumber = "";
        if (user != null) {
            try {
                if (user.get("accountname") != null) {
                    phoneNumber = DesCrypto.decryptFromHex(Codec.decode(user.get("accountname")), ENCRYPT_KEY);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        blackUserInfo = DataStore.getLocalUser(mContext);
        String number1 = getSavedPhoneNumber();
        // Case one: reuse the stored local user and only mark it black and refresh its update
        // time.
        if (blackUserInfo != null && TextUtils.equals(number1, phoneNumber) && String.valueOf(601210003L).equals(user.get("status"))) {
            blackUserInfo.set("isblackuser", "true");
            blackUserInfo.set("updatetime", currentTime);
        } else {
            if (String.valueOf(601210003L).equals(user.get("status")) && (TextUtils.isEmpty(number1) || phoneNumber.equals(number1))) {
                blackUserInfo = new XmlNode("userinfo", "");
                blackUserInfo.set("isblackuser", "true");
                Utils.log(TAG, "blackNumer:" + phoneNumber);
                blackUserInfo.set("tel", phoneNumber);
                blackUserInfo.set("updatetime", currentTime);
                return;
            }
            // Case three: the latest userinfo node becomes what isBlackUser2 and
            // isSecondConfirmUser read, stamped with the current time.
            if (user.findNode("userinfo") != null) {
                blackUserInfo = user.findNode("userinfo");
                blackUserInfo.set("updatetime", currentTime);
            }
        }

        Utils.log(TAG, "checkBlackUser end");
    }

    /**
     * Splits on "#EM#" and keeps the first two parts; for example "abc#EM#xyz" gives usertoken
     * "abc" and mIMSI "xyz". Input with fewer than two parts gives null.
     */
    public static XmlNode parseToken(String tokenString) {
        if (TextUtils.isEmpty(tokenString)) {
            return null;
        }
        String[] parts = tokenString.split("#EM#");
        if (parts != null && parts.length >= 2) {
            XmlNode tokenNode = new XmlNode("");
            tokenNode.set("usertoken", parts[0]);
            tokenNode.set("mIMSI", parts[1]);
            return tokenNode;
        }
        return null;
    }

    /**
     * Stored under "<imsi>_IDENTITYID", the key getSavedIdentityId reads.
     */
    private void saveIdentityId(String identityId) {
        String keyName = String.valueOf(Const.encryptedImsi) + "_IDENTITYID";
        DataStore.setExternalData(mContext, keyName, identityId);
    }

    /**
     * When blackUserInfo exists in memory it alone decides the answer; the stored local user is
     * consulted only otherwise. Boolean.valueOf is true only for "true" ignoring case, so a
     * missing flag means false, as does a missing BillingManager.
     */
    public static boolean isBlackUser2(Context context) {
        Utils.log(TAG, "isBlackUser()");
        if (BillingManager.getInstance() != null) {
            XmlNode localUser;
            if (getInstance().getBlackUserInfo() != null) {
                localUser = getInstance().getBlackUserInfo();
                return Boolean.valueOf(localUser.get("isblackuser"));
            }

            localUser = DataStore.getLocalUser(context);
            Utils.log(TAG, "userLocal:" + localUser);
            if (localUser != null && Boolean.valueOf(localUser.get("isblackuser"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the first limitMoneyList child whose limitType matches the game type ("2" for type
     * two, else "1") and reads its limitCycle in hours. It returns true once more than that many
     * hours have passed since "localtime". Example: localtime 1,000,000 and cycle 24 give a
     * threshold of 86,400,000 ms, so true after 87,400,000. With no matching child the cycle is 0,
     * and any parse error returns false.
     */
    public static boolean isLimitReached(XmlNode smsLimitNode) {
        try {
            if (smsLimitNode != null && smsLimitNode.findNode("limitMoneyList") != null) {
                String timeValid = smsLimitNode.get("localtime");
                Utils.log(TAG, "timeValid:" + timeValid);
                if (!TextUtils.isEmpty(timeValid)) {
                    long time = Long.parseLong(timeValid);
                    if (time > 0L) {
                        long currentTime = System.currentTimeMillis();
                        String limitType = "";
                        if (BillingManager.isGameTypeTwo()) {
                            limitType = "2";
                        } else {
                            limitType = "1";
                        }

                        Iterator limitIterator = smsLimitNode.findNode("limitMoneyList").getChildren()
                                .iterator();

                        int cycleHours;
                        while (true) {
                            if (limitIterator.hasNext()) {
                                XmlNode limitNode = (XmlNode) limitIterator.next();
                                if (!limitType.equals(limitNode.get("limitType"))) {
                                    continue;
                                }
                                cycleHours = Integer.valueOf(limitNode.get("limitCycle")).intValue();
                                break;
                            }
                            cycleHours = 0;
                            break;
                        }

                        Utils.log(TAG, "cycleTime:" + cycleHours);
                        return currentTime - time > (long) cycleHours * 3600000L;
                    }
                }
            }
            return false;
        } catch (Exception exception) {
        }

        return false;
    }

    /**
     * Same lookup order as isBlackUser2, but the answer is whether specialuserlevel equals "0103".
     */
    public static boolean isSecondConfirmUser(Context ctx) {
        Utils.log(TAG, "isSecondConfimUser()");
        if (BillingManager.getInstance() != null) {
            XmlNode localUser;
            if (getInstance().getBlackUserInfo() != null) {
                localUser = getInstance().getBlackUserInfo();
                return "0103".equals(localUser.get("specialuserlevel"));
            }

            localUser = DataStore.getLocalUser(ctx);
            if (localUser != null && "0103".equals(localUser.get("specialuserlevel"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Game type two prefers the account user and falls back to the one-key user; other game types
     * prefer the one-key user.
     */
    public static XmlNode getActiveUser() {
        return getInstance() == null ? null : (BillingManager.isGameTypeTwo() ? (getInstance()
                .getSecondaryUser() == null ? getInstance().getPrimaryUser() : getInstance()
                .getSecondaryUser()) : (getInstance().getPrimaryUser() == null ? getInstance()
                .getSecondaryUser() : getInstance().getPrimaryUser()));
    }

    /**
     * Maps an account to the login-mode code used in events: "3" empty, "7" mobile number, "6"
     * email, "5" anything else.
     */
    public static String classifyPhone(String phone) {
        return TextUtils.isEmpty(phone) ? "3" : (Utils.isMobileNumber(phone) ? "7" : (Utils
                .isValidEmail(phone) ? "6" : "5"));
    }

    /**
     * Re-runs loginFlow and, on success, persists fields read from primaryUser rather than from
     * the callback's argument. Failures are ignored.
     */
    public void refreshIdentity() {
        loginFlow(new ResultCallback() {
            @Override
            public void onSuccess(Object responseData) {
                saveIdentityId(primaryUser.get("identityid"));
                savePhoneNumber(primaryUser.get("tel"));
                savePayPwd(primaryUser.get("pwdpay"));
                updateAvatar(primaryUser);
                ChargeRequests.refreshChargeRules(mContext);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Sends at most one untimed login SMS per day: if "last_send_0_sms" already holds today's key
     * it only reports result "0" with desc "1".
     */
    public void checkSmsSentToday() {
        String dateKeySent = DataStore.getInternalData(mContext, "last_send_0_sms");
        String currentDateKey = LoginManager.todayDateKey(true);
        if (!TextUtils.isEmpty(dateKeySent) && dateKeySent.equals(currentDateKey)) {
            smsResult = "0";
            smsDesc = "1";
            reportSmsResult(mContext, smsResult, smsDesc);
        } else {
            sendLoginSms(false, null);
        }
    }

    public String getSavedIdentityId() {
        String keyName = String.valueOf(Const.encryptedImsi) + "_IDENTITYID";
        return DataStore.getExternalData(mContext, keyName);
    }

    /**
     * Prefers the pay password of the active in-memory user and falls back to the value saved
     * under "<imsi>_PWD_PAY" when no user is loaded.
     */
    public String getPayPassword() {
        if (getActiveUser() != null) {
            return getActiveUser().get("pwdpay");
        } else {
            String keyName = String.valueOf(Const.encryptedImsi) + "_PWD_PAY";
            return DataStore.getExternalData(mContext, keyName);
        }
    }

    public String getSavedPhoneNumber() {
        String keyName = String.valueOf(Const.encryptedImsi) + "_PHONE_NUMBER";
        return DataStore.getExternalData(mContext, keyName);
    }

    /**
     * Keys for the saved account data carry "2" for game type two and "6" otherwise, so the two
     * game types keep separate values.
     */
    public String getSavedPassword() {
        String suffix = BillingManager.isGameTypeTwo() ? "2" : "6";
        String keyName = "last_logged_in_password_" + suffix + "_" + Const.encryptedImsi;
        return DataStore.getExternalData(mContext, keyName);
    }

    public void clearSavedPassword() {
        String suffix = BillingManager.isGameTypeTwo() ? "2" : "6";
        String keyName = "last_logged_in_password_" + suffix + "_" + Const.encryptedImsi;
        DataStore.removeExternalData(mContext, keyName);
    }

    public String getAutoLoginIndex() {
        String suffix = BillingManager.isGameTypeTwo() ? "2" : "6";
        return DataStore.getExternalData(mContext, "last_auto_login_index_" + suffix + "_" + Const.encryptedImsi);
    }

    public void clearAutoLoginIndex() {
        String suffix = BillingManager.isGameTypeTwo() ? "2" : "6";
        DataStore.removeExternalData(mContext, "last_auto_login_index_" + suffix + "_" + Const.encryptedImsi);
    }

    public String getUserPayPwd() {
        String keyName = "last_user_pay_pwd_" + Const.encryptedImsi;
        return DataStore.getExternalData(mContext, keyName);
    }

    public void clearUserPayPwd() {
        DataStore.removeExternalData(mContext, "last_user_pay_pwd_" + Const.encryptedImsi);
    }

    public String getUserPayNum() {
        String keyName = "last_user_pay_num_" + Const.encryptedImsi;
        return DataStore.getExternalData(mContext, keyName);
    }

    public XmlNode getPrimaryUser() {
        return primaryUser;
    }

    public XmlNode getSecondaryUser() {
        return secondaryUser;
    }

    public XmlNode getBlackUserInfo() {
        return blackUserInfo;
    }

    public XmlNode getCachedUser() {
        return cachedUser;
    }

    /**
     * The in-memory one-key user's tel wins; the saved phone number is used only when that tel is
     * missing.
     */
    public String getBestTel() {
        if (primaryUser != null && !TextUtils.isEmpty(primaryUser.get("tel"))) {
            return primaryUser.get("tel");
        } else {
            return getSavedPhoneNumber();
        }
    }

    /**
     * Reloads the rule from internal storage on each call, defaulting to "3"; login() also opens
     * the login view when it is "2".
     */
    public String getLoginRule() {
        loginRule = DataStore.getInternalData(mContext, "login_rules_" + Const.encryptedImsi);
        if (TextUtils.isEmpty(loginRule)) {
            loginRule = "3";
        }
        return loginRule;
    }

    public boolean isAutoLoginEnabled() {
        return autoLoginEnabled;
    }

    /**
     * Silent re-login with no callbacks, only when SMS is usable. A proxy leads to the
     * device-number login and a valid saved token to the token login; otherwise loginIfNeeded runs
     * only off Wi-Fi. On Wi-Fi without a token nothing happens.
     */
    public void refreshLogin() {
        Utils.log(TAG, "refreshLogin()");
        boolean isAvailable = SmsHelper.isSmsAvailable(mContext)
                && !Utils.isSimCountryMismatch(mContext);
        if (isAvailable) {
            if (DeviceInfo.isProxy()) {
                loginByDeviceNumber(null);
            } else if (validateSavedToken()) {
                loginByToken(null);
            } else {
                Config.NetworkType networkType = DeviceInfo.getNetworkType();
                if (!Config.NetworkType.WIFI.equals(networkType)) {
                    loginIfNeeded(null);
                }
            }
        }
    }

    /**
     * Each position is a SecureRandom digit 0 to 9, so leading zeros are kept; a count of 4 can
     * give "0381".
     */
    protected String generateRandomDigits(int digitCount) {
        Random randomGenerator = new SecureRandom();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < digitCount; i++) {
            stringBuffer.append(String.valueOf(randomGenerator.nextInt(10)));
        }
        return stringBuffer.toString();
    }

    /**
     * Precondition: callback must be non-null, because the no-SMS path calls it unchecked with
     * code "-1" and reason "0". On Wi-Fi it uses the saved token or SMS, behind a proxy the
     * device-number login with retry, and otherwise loginIfNeeded.
     */
    public void loginFlow(final ResultCallback callback) {
        boolean isAvailable = SmsHelper.isSmsAvailable(mContext)
                && !Utils.isSimCountryMismatch(mContext);
        if (!isAvailable) {
            callback.onFailure("-1", "0");
        } else {
            Config.NetworkType networkType = DeviceInfo.getNetworkType();
            if (Config.NetworkType.WIFI.equals(networkType)) {
                loginWithSavedToken(callback);
            } else if (DeviceInfo.isProxy()) {
                loginWithRetry(callback);
            } else {
                loginIfNeeded(callback);
            }
        }
    }

    /**
     * Validates the saved token once for the log line and again for the decision; both calls set
     * userToken on success. Without a token it sends a timed login SMS that ends in the token
     * loop.
     */
    public void loginWithSavedToken(final ResultCallback callback) {
        Utils.log(TAG, "isExistAvailableToken():" + validateSavedToken());
        if (validateSavedToken()) {
            loginByToken(callback);
        } else {
            sendLoginSms(true, callback);
        }
    }

    /**
     * Does nothing and never calls back when channelConfig is null. On a parsed response the
     * callback receives the current clientVoucher, which keeps its previous value when the data is
     * not an XmlNode.
     */
    public void fetchClientVoucher(final ResultCallback2 callback) {
        if (channelConfig != null) {
            RequestParams params = new RequestParams();
            params.put("contentId", channelConfig.get("usr-tb-cid"));
            params.put("channelId", channelConfig.get("usr-tb-chid"));
            final long start = System.currentTimeMillis();
            ListenerBillingProvider provider = new ListenerBillingProvider(params) {
                @Override
                public String getMethod() {
                    return "POST";
                }

                @Override
                public String getUrl() {
                    return "http://billing.example/egsb/accountManage/SDKClientVoucher";
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onFailure(errorMessage);
                    }
                    StatisticsReporter.getInstance().report(mContext, "SDKClientVoucher", start, errorCode);
                }

                @Override
                public void onParsed(Object parsedData3) {
                    if (parsedData3 instanceof XmlNode) {
                        XmlNode node = (XmlNode) parsedData3;
                        clientVoucher = node.get("clientvoucher");
                    }
                    if (callback != null) {
                        callback.onSuccess(clientVoucher);
                    }
                    StatisticsReporter.getInstance().report(mContext, "SDKClientVoucher", start, "0");
                }
            };
            provider.launch();
        }
    }

    /**
     * Fails at once without a user. cp_login_param must be empty or exactly 16 characters, and ua
     * defaults to Build.MODEL unless cp_login_ua is set. The server's parsed data is passed to the
     * callback as it is.
     */
    public void userTransLogin(final XmlNode user, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        if (user == null) {
            if (callback != null) {
                callback.onFailure("-1", "User not logined");
            }
        } else {
            params.put("uid", user.get("uid"));
            params.put("ub", user.get("ub"));
            params.put("contentId", channelConfig.get("usr-tb-cid"));
            params.put("cpId", channelConfig.get("usr-tb-cpid"));
            params.put("channelId", channelConfig.get("usr-tb-chid"));
            String cpParam = "";
            String ua = Build.MODEL;
            if (BillingManager.getDictionary() != null) {
                cpParam = (String) BillingManager.getDictionary().get("cp_login_param");
                if (!TextUtils
                        .isEmpty((CharSequence) BillingManager.getDictionary().get("cp_login_ua"))) {
                    ua = (String) BillingManager.getDictionary().get("cp_login_ua");
                }
            }
            if (!TextUtils.isEmpty(cpParam) && cpParam.length() != 16) {
                if (callback != null) {
                    callback.onFailure("-1", "cpparam must be 16 bytes or null");
                }
            } else {
                params.put("cpparam", cpParam);
                params.put("ua", ua);
                final long start = System.currentTimeMillis();
                ListenerBillingProvider provider = new ListenerBillingProvider(params) {
                    @Override
                    public String getMethod() {
                        return "POST";
                    }

                    @Override
                    public String getUrl() {
                        return "http://billing.example/egsb/securityCounting/userTransLogin";
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onFailure(errorCode, errorMessage);
                        }
                        StatisticsReporter.getInstance().report(mContext, "userTransLogin", start,
                                errorCode);
                    }

                    @Override
                    public void onParsed(Object parsedData) {
                        if (callback != null) {
                            callback.onSuccess(parsedData);
                        }
                        StatisticsReporter.getInstance().report(mContext, "userTransLogin", start,
                                "0");
                    }
                };
                provider.launch();
            }
        }
    }

    /**
     * Account login (loginType 3). Account and password are DES-encrypted to hex and then
     * Codec-encoded from UTF-8. If the encoding throws, a value not yet converted is sent
     * unencrypted. The E0009_0 event goes out right after launch with the raw account, so it
     * records the attempt, not the outcome.
     */
    public void loginByAccount(String accountName, String password,
                               final ResultCallback callback) {
        final long start = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        String encodedAccount = accountName;
        try {
            if (!TextUtils.isEmpty(accountName)) {
                encodedAccount = Codec.encode(DesCrypto.encryptToHex(accountName, ENCRYPT_KEY).getBytes("UTF-8"));
            }
            if (!TextUtils.isEmpty(password)) {
                password = Codec.encode(DesCrypto.encryptToHex(password, ENCRYPT_KEY).getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
        params.put("loginType", "3");
        params.put("gameId", "");
        params.put("contentId", channelConfig.get("usr-tb-cid"));
        params.put("channelId", channelConfig.get("usr-tb-chid"));
        params.put("account", encodedAccount);
        params.put("password", password);
        params.put("needTel", "1");
        ListenerBillingProvider loginProvider = new ListenerBillingProvider(params) {

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public void onResponse(int statusCode, byte[] responseBody, Header[] headers) {
                String response = new String(responseBody).trim();
                XmlNode rootNode = XmlDom.parseXml(response);
                if (rootNode != null) {
                    onParsed(rootNode);
                } else {
                    onError("-1", "请求失败，请稍后重试！");
                }
            }

            @Override
            public void onParsed(Object result) {
                // With a null callback the response is ignored entirely and secondaryUser is left
                // as it was. Only status "0" counts as success on this path.
                if (callback != null && result instanceof XmlNode) {
                    try {
                        setAutoLoginEnabled(false);
                        XmlNode node = (XmlNode) result;
                        secondaryUser = node.findNode("userinfo");
                        decryptTelField(secondaryUser);
                        checkBlackUser(node);
                        updateAvatar(secondaryUser);
                        String status = node.get("status");
                        String msg = node.get("message");
                        if (!"0".equals(status)) {
                            onError(status, msg);
                        } else {
                            StatisticsReporter.getInstance().report(mContext, "login", start, status);
                            callback.onSuccess(secondaryUser);
                            recordLoginTime(secondaryUser);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        onError("-2", "请求失败，请稍后重试！");
                        return;
                    }
                }
            }

            // Without a caller callback the base provider's error handling runs instead.
            @Override
            public void onError(String code, String msg) {
                if (callback != null) {
                    callback.onFailure(code, msg);
                } else {
                    super.onError(code, msg);
                }
                StatisticsReporter.getInstance().report(mContext, "login", start, code);
            }

            @Override
            public String getUrl() {
                return "http://billing.example/egsb/access/login";
            }
        };
        loginProvider.launch();
        reportLoginEvent(mContext, "E0009_0", classifyPhone(accountName), accountName);
    }

    /**
     * Dynamic-code login, sending the encrypted account, the verification code and a client
     * voucher. It sets secondaryUser on success just like loginByAccount, and logs login mode "4".
     * On an encoding failure the plain account is sent.
     */
    public void loginByDynamicCode(String accountName, String verifyCode, String clientVoucher,
                                   final ResultCallback callback) {
        String encodedAccount;
        try {
            if (!TextUtils.isEmpty(accountName)) {
                encodedAccount = Codec.encode(DesCrypto.encryptToHex(accountName, ENCRYPT_KEY).getBytes("UTF-8"));
            } else {
                encodedAccount = accountName;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedAccount = accountName;
        }
        final long start = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        params.put("accountName", encodedAccount);
        params.put("vcode", verifyCode);
        params.put("clientVoucher", clientVoucher);
        params.put("contentId", channelConfig.get("usr-tb-cid"));
        params.put("needTel", "1");
        ListenerBillingProvider loginProvider = new ListenerBillingProvider(params) {
            @Override
            public void onResponse(int statusCode, byte[] responseBody, Header[] headers) {
                String response = new String(responseBody).trim();
                XmlNode rootNode = XmlDom.parseXml(response);
                if (rootNode != null) {
                    onParsed(rootNode);
                } else {
                    onError("-1", "请求失败，请稍后重试！");
                }
            }

            @Override
            public void onParsed(Object result) {
                String status;
                String message;
                if (callback != null && result instanceof XmlNode) {
                    try {
                        setAutoLoginEnabled(false);
                        XmlNode node = (XmlNode) result;
                        secondaryUser = node.findNode("userinfo");
                        decryptTelField(secondaryUser);
                        checkBlackUser(node);
                        updateAvatar(secondaryUser);
                        status = node.get("status");
                        message = node.get("message");
                        if (!"0".equals(status)) {
                            onError(status, message);
                        } else {
                            StatisticsReporter.getInstance().report(mContext, "dynamicLogin", start, status);
                            callback.onSuccess(secondaryUser);
                            recordLoginTime(secondaryUser);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        onError("-2", "请求失败，请稍后重试！");
                        return;
                    }
                }
            }

            @Override
            public void onError(String code, String msg) {
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
                StatisticsReporter.getInstance().report(mContext, "dynamicLogin", start, code);
            }

            @Override
            public String getUrl() {
                return "http://billing.example/egsb/access/dynamicLogin";
            }
        };
        loginProvider.launch();
        reportLoginEvent(mContext, "E0009_0", "4", accountName);
    }

    /**
     * Needs both uid and ub; otherwise it reports success with "UID is null" and sends no request.
     * Both users are cleared only after the server response parses, not on error.
     */
    public void logout(String uid, String ub, final ResultCallback2 callback) {
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ub)) {
            RequestParams params = new RequestParams();
            params.put("uid", uid);
            params.put("ub", ub);
            final long start = System.currentTimeMillis();
            ListenerBillingProvider provider = new ListenerBillingProvider(params) {
                @Override
                public String getMethod() {
                    return "GET";
                }

                @Override
                public String getUrl() {
                    return "http://billing.example/egsb/accountManage/logout";
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onFailure(errorMessage);
                    }
                    StatisticsReporter.getInstance().report(mContext, "logout", start, errorCode);
                }

                @Override
                public void onParsed(Object parsedData2) {
                    secondaryUser = null;
                    primaryUser = null;
                    if (callback != null) {
                        callback.onSuccess("OK");
                    }
                    StatisticsReporter.getInstance().report(mContext, "logout", start, "0");
                }
            };
            provider.launch();
        } else if (callback != null) {
            callback.onSuccess("UID is null");
        }
    }

    /**
     * Empty values are ignored; these keys are the ones querySmsLimitMoney removes after a fresh
     * limit query.
     */
    public void saveSmsMoneyLimit(String moneyLimit, boolean isGameTypeTwo) {
        String keyName;
        if (isGameTypeTwo) {
            if (!TextUtils.isEmpty(moneyLimit)) {
                keyName = "last_sms_money_online_" + Const.encryptedImsi;
                DataStore.setExternalData(mContext, keyName, moneyLimit);
            }
        } else if (!TextUtils.isEmpty(moneyLimit)) {
            keyName = "last_sms_money__" + Const.encryptedImsi;
            DataStore.setExternalData(mContext, keyName, moneyLimit);
        }
    }

    /**
     * Sends the login SMS that the token route relies on. It runs only when BillingManager and its
     * game info exist; otherwise the callback is never called. useTimer picks the prefix and,
     * after a successful send, starts the token loop instead of reporting. Without SMS, a device
     * id or an IMSI, smsResult becomes "0" and the callback fails with "0".
     */
    public void sendLoginSms(final boolean useTimer, final ResultCallback callback) {
        String deviceId;
        String imsi;
        String shortModel;
        String sdkVersion;
        String networkType;
        String channelId;
        String contentId;
        String versionId;
        String cpId;
        String code;
        String prefix;
        String messageContent;
        boolean isInstalled;
        if (BillingManager.getInstance() != null
                && BillingManager.getInstance().getGameInfo() != null) {
            if (SmsHelper.isSmsAvailable(mContext)
                    && !Utils.isSimCountryMismatch(mContext)) {
                deviceId = getDeviceIdOrDefault();
                imsi = Const.encryptedImsi;
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(imsi)) {
                    // A new SMS round starts a fresh three-try token cycle and drops any old
                    // token, so loginByToken cannot use one from the previous round.
                    tokenRetryCount = 0;
                    LoginManager.userToken = null;
                    prefix = useTimer ? "BUB@T|" : "BUB@|";
                    // fetchUserToken sends this same code later, so it must be set before the
                    // message is built.
                    Const.randomCode = generateRandomDigits(4);
                    String manufacturer = Utils.truncate(Build.BRAND, 10);
                    shortModel = Utils.truncate(Build.MODEL, 12);
                    sdkVersion = new StringBuilder(String.valueOf(Build.VERSION.SDK_INT)).toString();
                    networkType = "" + BillingManager.getNetworkType();
                    channelId = BillingManager.getInstance().getGameInfo().get("usr-tb-chid");
                    contentId = BillingManager.getInstance().getGameInfo().get("usr-tb-cid");
                    versionId = Const.versionId;
                    cpId = BillingManager.getInstance().getChargeConfig().get("packer");
                    code = "20018";
                    String messageTemplate = "{0}@{1}@{2}@{3}@{4}@{5}@{6}@{7}@{8}@{9}@{10}@{11}";
                    // Twelve fields are joined by '@' in template order, which is why
                    // getDeviceIdOrDefault strips '@' from the device id.
                    String formattedContent = Utils.formatPlaceholders(messageTemplate, new String[]{imsi, Const.randomCode, deviceId, sdkVersion, channelId, contentId, manufacturer, shortModel, networkType, code, versionId, cpId});
                    formattedContent = formattedContent.replace("\r", "");
                    formattedContent = formattedContent.replace("\n", "");
                    formattedContent = formattedContent.replace("\r\n", "");
                    formattedContent = formattedContent.replace("€", "");
                    Utils.log("GameSDK", "Start send message raw");
                    formattedContent = Codec.encodeMessage(formattedContent);
                    messageContent = new StringBuilder(String.valueOf(prefix)).append(formattedContent).toString();
                    Utils.log("GameSDK", "Start send message");

                    try {
                        // Normally only "1" counts as installed; when launched from the dialog a
                        // missing flag counts as installed too.
                        String tag = DataStore.getInternalData(mContext, "install_flag");
                        isInstalled = "1".equals(tag);
                        if (BillingManager.launchedFromDialog) {
                            // 未写入安装标记时也视为已安装
                            isInstalled = "1".equals(tag) || TextUtils.isEmpty(tag);
                        }

                        // Installed gives "5"; otherwise "7" in timer mode and "6" without the
                        // timer.
                        smsDesc = useTimer ? (isInstalled ? "5" : "7") : (isInstalled ? "5" : "6");
                        // The send has a 20000 ms limit, and a timeout is handled as a failure
                        // with empty code and message.
                        SmsSender.send(mContext, "10600000", messageContent, new SmsCallback() {
                            @Override
                            public void onTimeout() {
                                onFailure("", "");
                            }

                            @Override
                            public void onSuccess(String code, String message) {
                                smsResult = "1";
                                // Recording today's key here lets checkSmsSentToday skip further
                                // untimed sends on the same day.
                                DataStore.setInternalData(mContext, "last_send_0_sms", todayDateKey(true));
                                if (useTimer) {
                                    // In timer mode the first token fetch waits 8 s after a
                                    // successful send, and the result reaches the caller through
                                    // retryTokenFetch.
                                    BillingManager.getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            retryTokenFetch(callback);
                                        }
                                    }, RETRY_DELAY_MS);
                                } else {
                                    reportSmsResult(mContext, smsResult, smsDesc);
                                }
                            }

                            @Override
                            public void onFailure(String code, String message) {
                                smsResult = "2";
                                if (!useTimer) {
                                    reportSmsResult(mContext, smsResult, smsDesc);
                                } else if (callback != null) {
                                    callback.onFailure("-1", "2");
                                }
                            }
                        }, 20000);
                    } catch (SecurityException exception) {
                        exception.printStackTrace();
                        if (callback != null) {
                            callback.onFailure("-1", "2");
                        }
                    } catch (Exception exception1) {
                        exception1.printStackTrace();
                        if (callback != null) {
                            callback.onFailure("-1", "2");
                        }
                    }
                } else {
                    smsResult = "0";
                    if (callback != null) {
                        callback.onFailure("-1", "0");
                    }
                }
            } else {
                smsResult = "0";
                if (callback != null) {
                    callback.onFailure("-1", "0");
                }
            }
        }

    }

    /**
     * A user is first registered with userTransLogin. If that fails, the game is told there is no
     * user (code 11 or 22), even though the login itself succeeded.
     */
    public void notifyLogin(final boolean result, final XmlNode user) {
        if (user == null) {
            notifyLoginCallback(result, null);
        } else {
            userTransLogin(user, new ResultCallback() {
                @Override
                public void onSuccess(Object responseData) {
                    notifyLoginCallback(result, user);
                }

                @Override
                public void onFailure(String errorCode, String errorMessage) {
                    notifyLoginCallback(result, null);
                }
            });
        }
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Scans the dialog helper's bitmap cache for the avatar key written by updateAvatar; an empty
     * cache or no match gives null.
     */
    public Bitmap getUserIcon() {
        String iconKey = String.valueOf(Const.encryptedImsi) + "_" + "last_user_icon";
        Map<String, Bitmap> bitmapCache = BillingManager.getInstance().getDialogHelper()
                .getBitmapCache();
        if (bitmapCache != null && bitmapCache.size() > 0) {
            Iterator<Map.Entry<String, Bitmap>> iterator = bitmapCache.entrySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                Map.Entry<String, Bitmap> entry = iterator.next();
                if (entry.getKey().equals(iconKey)) {
                    return entry.getValue();
                }
            } while (true);
        } else {
            return null;
        }
    }

    public void refreshSmsLimit() {
        Utils.log(TAG, "getSmsLimitData()");
        if (needSmsLimitQuery()) {
            querySmsLimitMoney();
        }
    }

    /**
     * Prefers the in-memory limit list from the last query and falls back to the copy DataStore
     * keeps locally.
     */
    public XmlNode getDefaultUser() {
        return getInstance() == null ? null : (getInstance().getCachedUser() == null ? DataStore
                .getLocalSmsLimit(mContext) : getInstance().getCachedUser());
    }

    /**
     * smsDesc becomes "3" when no SMS was sent. Each failure retries with this same callback
     * object: the first failure raises the count to 1 and retries, the second reaches 2, resets
     * it, fails the caller and logs an event with an empty account.
     */
    public void loginWithRetry(final ResultCallback callback) {
        if ("0".equals(smsResult)) {
            smsDesc = "3";
        }
        loginByDeviceNumber(new ResultCallback() {
            @Override
            public void onSuccess(Object responseData) {
                loginRetryCount = 0;
                if (callback != null) {
                    callback.onSuccess(responseData);
                }
                if (primaryUser != null) {
                    reportLoginEvent(mContext, "E0009_1", "1", primaryUser.get("tel"));
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                loginRetryCount += 1;
                if (loginRetryCount < 2) {
                    loginByDeviceNumber(this);
                } else {
                    loginRetryCount = 0;
                    if (callback != null) {
                        callback.onFailure(errorCode, errorMessage);
                    }
                    reportLoginEvent(mContext, "E0009_1", "1", "");
                }
            }
        });
    }

    /**
     * A stored auto-login index of "true" opens the auto-login view, a saved username the password
     * view, and anything else the account view. The views are built with mContext; activityContext
     * is used only to show them.
     */
    public void showLoginView(Context activityContext, final ResultCallback callback) {
        String lastLoginTime = getInstance().getAutoLoginIndex();
        if (!TextUtils.isEmpty(lastLoginTime) && Boolean.valueOf(lastLoginTime).booleanValue()) {
            ViewLauncher.showView(activityContext, new LoginAutoView(mContext, null, callback), true);
        } else if (!TextUtils.isEmpty(getInstance().getUserName())) {
            ViewLauncher.showView(activityContext, new LoginPwdView(mContext, null, null, callback), true);
        } else {
            ViewLauncher.showView(activityContext, new LoginAccountView(mContext, callback), true);
        }
    }

    public void setAutoLoginEnabled(boolean enabled) {
        autoLoginEnabled = enabled;
    }

    public String getSmsMoneyLimit(boolean isGameTypeTwo) {
        String keyName;
        if (isGameTypeTwo) {
            keyName = "last_sms_money_online_" + Const.encryptedImsi;
            return DataStore.getExternalData(mContext, keyName);
        }
        keyName = "last_sms_money__" + Const.encryptedImsi;
        return DataStore.getExternalData(mContext, keyName);
    }

    public void setPrimaryUser(XmlNode primaryUser) {
        this.primaryUser = primaryUser;
    }

    public String getUserName() {
        String suffix = BillingManager.isGameTypeTwo() ? "2" : "6";
        return DataStore.getExternalData(mContext, "last_login_username_" + suffix + "_" + Const.encryptedImsi);
    }

    public void setSecondaryUser(XmlNode secondaryUser) {
        this.secondaryUser = secondaryUser;
    }

    public void setCachedUser(XmlNode cachedUser) {
        this.cachedUser = cachedUser;
    }

    /**
     * Null is ignored; otherwise the node is stored as XML under "<imsi>_LOCAL_USER".
     */
    public void saveLocalUser(XmlNode blackUser) {
        if (blackUser != null) {
            String keyName = String.valueOf(Const.encryptedImsi) + "_LOCAL_USER";
            DataStore.setExternalData(mContext, keyName, XmlDom.toXmlString(blackUser, true));
        }
    }

    /** Logs the account user in again with the saved name and password. */
    public void loginSecondaryUser(ResultCallback callback) {
        // The callback must be non-null when nothing is saved. The stored password is handed to
        // loginByAccount, which encrypts it before sending.
        String name = getUserName();
        String password = getSavedPassword();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            callback.onFailure("-1", "No saved account");
            return;
        }
        loginByAccount(name, password, callback);
    }

    /** Logs the active user out on the server and forgets the logged-in users. */
    public void logoutUser() {
        // The server logout is not awaited: both users are cleared right away, and the logout
        // response clears them again when it arrives.
        XmlNode user = getActiveUser();
        if (user != null) {
            logout(user.get("uid"), user.get("ub"), null);
        }
        primaryUser = null;
        secondaryUser = null;
    }

    /** Forgets what is kept for the logged-out user: password, auto login, pay password. */
    public void clearUserCache() {
        // The saved username and phone number are kept. Dropping cachedUser makes getDefaultUser
        // fall back to the stored limit list.
        clearSavedPassword();
        clearAutoLoginIndex();
        clearUserPayPwd();
        cachedUser = null;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Expired means more than 14,400,000 ms (4 hours) since recordLoginTime stamped the user; a
     * missing stamp never expires. The user must be non-null.
     */
    public boolean isLoginExpired(XmlNode user) {
        String loginTime = user.get("loginTime");
        if (!TextUtils.isEmpty(loginTime)) {
            long loginTimestamp = Long.parseLong(loginTime);
            if (loginTimestamp > 0L
                    && System.currentTimeMillis() - loginTimestamp > 14400000L) {
                return true;
            }
        }
        return false;
    }

    /**
     * A loaded one-key user is reported at once. A loaded account user is reported and then
     * refreshed in the background. Otherwise loginFlow runs, and under rule "2" the login view
     * opens as well, so both callbacks can complete and each reports its own result.
     */
    public void login() {
        Utils.log(TAG, "login()");
        if (BillingManager.getInstance() != null) {
            if (primaryUser != null) { // 有一键登录用户数据
                onLoginResult(STATUS_SUCCESS);
                notifyLogin(true, primaryUser);
            } else if (secondaryUser != null) { // 有账号登录用户数据
                onLoginResult(STATUS_SUCCESS);
                notifyLogin(false, secondaryUser);
                refreshIdentity();
            } else { // 用户未登录
                final ResultCallback callback1 = new ResultCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        onLoginResult(STATUS_SUCCESS);
                        notifyLogin(true, (XmlNode) data);
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMessage) {
                        onLoginResult(STATUS_FAILED);
                        notifyLogin(true, null);
                    }
                };
                final ResultCallback callback2 = new ResultCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        onLoginResult(STATUS_SUCCESS);
                        notifyLogin(false, (XmlNode) data);
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMessage) {
                        onLoginResult(STATUS_FAILED);
                        notifyLogin(false, null);
                    }
                };
                loginFlow(callback1);
                if ("2".equals(getLoginRule())) {
                    showLoginView(mContext, callback2);
                }
            }
        }
    }

    /**
     * Stamps the current epoch milliseconds, which isLoginExpired later compares against.
     */
    public void recordLoginTime(XmlNode user) {
        if (user != null) {
            user.set("loginTime", String.valueOf(System.currentTimeMillis()));
        }

    }

    /**
     * Written even when empty or null, unlike the last_* savers below, which skip empty values.
     */
    public void savePhoneNumber(String phoneNumber) {
        String keyName = String.valueOf(Const.encryptedImsi) + "_PHONE_NUMBER";
        DataStore.setExternalData(mContext, keyName, phoneNumber);
    }

    public void savePayPwd(String payPassword) {
        String keyName = String.valueOf(Const.encryptedImsi) + "_PWD_PAY";
        DataStore.setExternalData(mContext, keyName, payPassword);
    }

    /**
     * Empty passwords are ignored, so an earlier saved password is kept; clearSavedPassword is the
     * way to remove it.
     */
    public void savePassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            String suffix = BillingManager.isGameTypeTwo() ? "2" : "6";
            String keyName = "last_logged_in_password_" + suffix + "_" + Const.encryptedImsi;
            DataStore.setExternalData(mContext, keyName, password);
        }
    }

    public void saveUsername(String username) {
        if (!TextUtils.isEmpty(username)) {
            String suffix = BillingManager.isGameTypeTwo() ? "2" : "6";
            String keyName = "last_login_username_" + suffix + "_" + Const.encryptedImsi;
            DataStore.setExternalData(mContext, keyName, username);
        }
    }

    /**
     * getAutoLoginIndex reads this back, and showLoginView treats a "true" value as a request for
     * the auto-login view.
     */
    public void saveAutoLoginIndex(String autoLoginIndex) {
        if (!TextUtils.isEmpty(autoLoginIndex)) {
            String suffix = BillingManager.isGameTypeTwo() ? "2" : "6";
            DataStore.setExternalData(mContext, "last_auto_login_index_" + suffix + "_" + Const.encryptedImsi,
                    autoLoginIndex);
        }
    }

    public void saveUserPayPwd(String userPayPwd) {
        if (!TextUtils.isEmpty(userPayPwd)) {
            String keyName = "last_user_pay_pwd_" + Const.encryptedImsi;
            DataStore.setExternalData(mContext, keyName, userPayPwd);
        }

    }

    public void saveUserPayNum(String userPayNum) {
        if (!TextUtils.isEmpty(userPayNum)) {
            String keyName = "last_user_pay_num_" + Const.encryptedImsi;
            DataStore.setExternalData(mContext, keyName, userPayNum);
        }

    }

    /**
     * Only the field changes; getLoginRule reloads it from storage, so the value does not outlive
     * the next read.
     */
    public void setLoginRule(String rule) {
        this.loginRule = rule;
    }
}
