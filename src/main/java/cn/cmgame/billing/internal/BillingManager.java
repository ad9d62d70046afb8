package cn.cmgame.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.menu.SlidingMenu;
import cn.cmgame.billing.message.MessageThread;
import cn.cmgame.billing.ui.BillingView;
import cn.cmgame.billing.ui.ExitView;
import cn.cmgame.billing.ui.Navigator;
import cn.cmgame.billing.ui.ShareView;
import cn.cmgame.billing.ui.StartView;
import cn.cmgame.billing.util.BillingUtil;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.net.RequestDispatcher;
import cn.cmgame.sdk.util.Config;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlDom;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.stats.EventLogger;

/**
 * The SDK's engine behind GameInterface. initializeApp reads the game's information and charge
 * items from the assets file CONFIG_FILE (an XML tree: resource, gameinfo, configextend and
 * consumercodeinfo items), sets up the managers and starts the background parts. The views are
 * shown in a Navigator dialog over the game's activity.
 */
public class BillingManager {
    private static final String TAG = "BillingManager";
    public static final String CONFIG_FILE = "CMGC/config.xml";
    private static final String ACTIVATE_KEY = "activate_flag_";

    private static BillingManager instance;
    private static Context appContext;
    private static Activity activity;
    private static Handler handler;
    private static RequestDispatcher dispatcher;
    private static GameInterface.IPayCallback payCallback;
    private static GameInterface.ILoginCallback loginCallback;
    private static Map<String, Object> dictionary = new HashMap<String, Object>();
    private static XmlNode runtimeData;
    private static MessageThread messageThread;
    public static boolean launchedFromDialog;

    private XmlNode gameInfo;
    private XmlNode chargeConfig;
    private XmlNode configExtend;
    private List<XmlNode> chargeItems = new ArrayList<XmlNode>();
    private List<XmlNode> channelStatusList = new ArrayList<XmlNode>();
    private DialogHelper dialogHelper = new DialogHelper();

    /**
     * Keeps the bitmaps the views share: the user's avatar and the recommended games' logos. The
     * logos are also stored as files (ADVS_IMAG_DIR in the app's files), read back by a new start.
     */
    public static class DialogHelper {
        private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
        private Map<String, Bitmap> gameIcons = new HashMap<String, Bitmap>();

        public void cacheBitmap(Bitmap bitmap, String key) {
            bitmapCache.put(key, bitmap);
        }

        public Map<String, Bitmap> getBitmapCache() {
            return bitmapCache;
        }

        public void cacheLogo(Bitmap bitmap, String gameId) {
            gameIcons.put(gameId, bitmap);
            File dir = new File(appContext.getFilesDir(), GameRecommend.ADVS_IMAG_DIR);
            dir.mkdirs();
            try {
                Utils.writeFile(new File(dir, gameId), Utils.bitmapToPngBytes(bitmap));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public Map<String, Bitmap> getGameIcons() {
            if (gameIcons.isEmpty()) {
                File[] files = new File(appContext.getFilesDir(), GameRecommend.ADVS_IMAG_DIR).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    gameIcons.put(files[i].getName(), BillingUtil.loadBitmap(files[i].getPath()));
                }
            }
            return gameIcons;
        }
    }

    public static BillingManager getInstance() {
        return instance;
    }

    public static void initializeApp(Activity act, String appId, String appKey, String openId) {
        activity = act;
        appContext = act.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        DeviceInfo.setAppContext(appContext);
        DeviceInfo.setHandler(handler);
        new DeviceInfo(act).initialize();
        ResourceUtil.init(act);
        if (appId != null) {
            Config.APP_ID = appId;
        }
        if (appKey != null) {
            Config.appKeyPrefix = appKey;
        }
        if (openId != null) {
            dictionary.put("openId", openId);
        }
        Config.packageName = act.getPackageName();

        BillingManager manager = new BillingManager();
        if (!manager.loadConfig(appContext)) {
            Utils.log(TAG, "No billing configuration in assets: " + CONFIG_FILE, true);
            return;
        }
        instance = manager;
        initConst(appContext);
        runtimeData = new XmlNode("runtime");
        runtimeData.set("starttime", String.valueOf(System.currentTimeMillis()));

        Map<String, String> extras = new HashMap<String, String>();
        extras.put("contentId", manager.gameInfo.get("usr-tb-cid"));
        extras.put("channelId", manager.gameInfo.get("usr-tb-chid"));
        extras.put("cpId", manager.gameInfo.get("usr-tb-cpid"));
        EventLogger.configure(act, extras, false);
        EventLogger.resendLogs();

        // The managers show the login and announcement views, so they take the activity.
        LoginManager loginManager = new LoginManager(act, null, null);
        new SubscribeManager(act, null);
        loginManager.refreshSmsLimit();
        loginManager.checkSmsSentToday();
        // The day's stored configuration (payconfirm, channel states) holds until it is refreshed.
        manager.applyConfirmPayConfig(XmlDom.parseXml(DataStore.getInternalData(appContext, "sdk_config_rule_" + Const.IMSI)));
        ChargeRequests.refreshSdkConfigRules(appContext);
        ChargeRequests.refreshChargeRules(appContext);
        SdkUpdateHelper.checkUpdates(appContext);
        GameRecommend.fetchGameList(appContext);
        if (messageThread == null) {
            messageThread = new MessageThread(act);
            messageThread.setDaemon(true);
            messageThread.start();
        }
        loginManager.login();
    }

    /** Reads the assets file into game info, charge configuration and charge items. */
    private boolean loadConfig(Context context) {
        XmlNode root;
        try {
            root = XmlDom.parseXml(readAsset(context, CONFIG_FILE));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (root == null) {
            return false;
        }
        gameInfo = root.findNode("resource");
        chargeConfig = root.findNode("gameinfo");
        configExtend = root.findNode("configextend");
        XmlNode list = root.findNode("consumercodelist");
        if (list != null) {
            chargeItems.addAll(list.getChildren());
        }
        return gameInfo != null && chargeConfig != null;
    }

    private static String readAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The stored keys take the SIM's IMSI as suffix under every name they are written and read
     * with, so the suffix names hold one value.
     */
    private static void initConst(Context context) {
        String imsi = Utils.getImsi(context);
        Const.IMSI = imsi == null ? "" : imsi;
        Const.encryptedImsi = Const.IMSI;
        Const.PI = Const.IMSI;
        Const.STORE_KEY_SUFFIX = Const.IMSI;
        Const.DEVICE_ID = getDeviceId(true);
        Const.APP_ID = Config.APP_ID;
        Const.SDK_SESSION_ID = Long.toString(System.currentTimeMillis(), 36);
        Const.randomCode = String.valueOf(1000 + new Random().nextInt(9000));
        Const.versionId = Config.VERSION;
        Const.pushPackageId = getInstance().gameInfo.get("usr-tv-pkgid");
    }

    /** Rebuilds the SDK state after the process lost it (called by the message thread). */
    public static void reinitialize(Context context) {
        if (activity != null) {
            initializeApp(activity, Config.APP_ID, Config.appKeyPrefix, (String) dictionary.get("openId"));
        }
    }

    public static Object getRuntimeData() {
        return runtimeData;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return activity != null ? activity : appContext;
    }

    /** Runs the SDK's requests through the system HTTP client (it honours the proxy properties). */
    public static synchronized RequestDispatcher getHttpClient() {
        if (dispatcher == null) {
            dispatcher = new RequestDispatcher(getHandler());
        }
        return dispatcher;
    }

    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static float getDpi() {
        return DeviceInfo.getDpi();
    }

    public static void setLoginCallback(GameInterface.ILoginCallback callback) {
        loginCallback = callback;
    }

    public GameInterface.ILoginCallback getLoginCallback() {
        return loginCallback;
    }

    /**
     * Shows the pay view for the charge item. flag is the charge's type (the view's id): 1 a
     * purchase made once (an item already paid answers at once), 2 charged each time, 4 a package.
     */
    public static void doBilling(Context context, boolean unityOrientation, int flag, String billingIndex, String via, GameInterface.IPayCallback callback) {
        payCallback = callback;
        BillingView view = new BillingView(context, 0, flag, billingIndex, via);
        view.setSlidingMenu(new SlidingMenu(context));
        new Navigator(context).showView(view);
    }

    public static GameInterface.IPayCallback getPayCallback() {
        return payCallback;
    }

    public static XmlNode findChargeItem(String billingIndex) {
        if (instance == null || billingIndex == null) {
            return null;
        }
        for (XmlNode item : instance.chargeItems) {
            if (billingIndex.equals(item.get("billingindex"))) {
                return item;
            }
        }
        return null;
    }

    /** The user logged in now (number login first, then account login). */
    public static XmlNode getCurrentChargeItem() {
        return LoginManager.getActiveUser();
    }

    /** Without a callback, a confirmed exit finishes the activity. */
    public static void exit(final Context context) {
        exit(context, new GameInterface.GameExitCallback() {
            public void onConfirmExit() {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }

            public void onCancelExit() {
                Utils.log(TAG, "exit cancelled");
            }
        });
    }

    public static void exit(Context context, GameInterface.GameExitCallback callback) {
        new ExitView(context, callback).showAsDialog();
    }

    /** Stops the message thread and releases the statistics log and the stores before the game leaves. */
    public static void exitApp() {
        if (messageThread != null) {
            messageThread.interrupt();
            messageThread = null;
        }
        EventLogger.release();
        DataStore.release();
    }

    public static void openPortal(Context context) {
        Utils.openUrl(context, "http://portal.example/a/?dotype=ad3wj");
    }

    /**
     * Opens the game hall if it is installed; else installs the copy shipped in the assets
     * (CMGC/GH.data, put on the SD card as GameHall/GH.apk), else opens the portal.
     */
    public static void openGameHall(Context context) {
        Intent intent = Utils.getGameHallIntent(context);
        if (intent != null) {
            context.startActivity(intent);
        } else if (Utils.extractGameHallApk(context)) {
            context.startActivity(Utils.createOpenFileIntent(new File(Environment.getExternalStorageDirectory(), "GameHall/GH.apk")));
        } else {
            openPortal(context);
        }
    }

    public static void showStartDialog(Context context, boolean isTwo, boolean setDpi, GameInterface.ILaunchCallback callback) {
        launchedFromDialog = true;
        StartView view = new StartView(context, isTwo, setDpi, callback);
        new Navigator(context).showView(view);
        view.launch(true);
    }

    /** Shows the screenshot with the game's share texts, loaded first when they are not yet. */
    public static void doScreenShotShare(final Context context, final Uri uri) {
        if (!BillingUtil.needsShareData(context)) {
            new ShareView(context, ShareView.SCREENSHOT, uri).showAsDialog();
            return;
        }
        BillingUtil.loadShareData(context, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                new ShareView(context, ShareView.SCREENSHOT, uri).showAsDialog();
            }

            @Override
            public void onFailure(String code, String message) {
                new ShareView(context, ShareView.SCREENSHOT, uri).showAsDialog();
            }
        });
    }

    public static boolean getActivateFlag(String key) {
        return appContext != null && "true".equals(DataStore.getInternalData(appContext, ACTIVATE_KEY + key));
    }

    public static void setActivateFlag(String key, boolean flag) {
        if (appContext != null) {
            DataStore.setInternalData(appContext, ACTIVATE_KEY + key, String.valueOf(flag));
        }
    }

    /** The cp's extra argument, sent as cpparam with the login report. */
    public static void setExtraArguments(String extra) {
        dictionary.put("cp_login_param", extra);
    }

    public static void setExtraArguments(String key, String value) {
        dictionary.put(key, value);
    }

    public static Map<String, Object> getDictionary() {
        return dictionary;
    }

    /** The device id; padded to 9 digits for orders, else as built (it may hold '@'). */
    public static String getDeviceId(boolean padded) {
        String id = Utils.getSerialNumber();
        if (TextUtils.isEmpty(id)) {
            id = Config.PLACEHOLDER_ID;
        }
        if (padded) {
            StringBuilder digits = new StringBuilder();
            for (char c : id.toCharArray()) {
                digits.append(Character.isDigit(c) ? c : '0');
            }
            while (digits.length() < 9) {
                digits.insert(0, '0');
            }
            return digits.substring(digits.length() - 9);
        }
        return id;
    }

    public static boolean isGameTypeTwo() {
        return instance != null && "2".equals(instance.chargeConfig.get("gameType"));
    }

    /** The charge configuration's charge_policy "1" charges over HTTP instead of by SMS. */
    public static boolean isHttpCharge() {
        return instance != null && "1".equals(instance.chargeConfig.get("charge_policy"));
    }

    public static boolean isProxy() {
        return DeviceInfo.isProxy();
    }

    public static Config.NetworkType getNetworkType() {
        return DeviceInfo.getNetworkType();
    }

    /** The charge configuration's loginpolicy "0" turns the login rules off. */
    public static boolean isLoginPolicyDisabled() {
        return instance != null && "0".equals(instance.chargeConfig.get("loginpolicy"));
    }

    public static boolean isSpecialChannel() {
        return instance != null && instance.configExtend != null && "1".equals(instance.configExtend.get("specialchannel"));
    }

    public XmlNode getGameInfo() {
        return gameInfo;
    }

    public XmlNode getChargeConfig() {
        return chargeConfig;
    }

    public DialogHelper getDialogHelper() {
        return dialogHelper;
    }

    public List<XmlNode> getChannelStatusList() {
        return channelStatusList;
    }

    /**
     * Applies the safe-charge rules: the rule for the game's package, else the default spkr,
     * becomes every charge item's policy.
     */
    public void refreshPolicies(XmlNode safeChargeRule) {
        if (safeChargeRule == null) {
            return;
        }
        XmlNode rule = null;
        XmlNode spkrules = safeChargeRule.findNode("spkrules");
        if (spkrules != null) {
            for (XmlNode spkr : spkrules.getChildren()) {
                if (gameInfo.get("usr-tv-pkgid").equals(spkr.get("pkgid"))) {
                    rule = spkr;
                }
            }
        }
        if (rule == null) {
            rule = safeChargeRule.findNode("spkr");
        }
        if (rule == null || TextUtils.isEmpty(rule.get("cpolicy"))) {
            return;
        }
        for (XmlNode item : chargeItems) {
            item.set("policy", rule.get("cpolicy"));
            item.set("isUpdated", "true");
        }
    }

    /** Takes payconfirm from the configuration answer (cfgs key/cfg) and the channel states. */
    public void applyConfirmPayConfig(XmlNode config) {
        if (config == null) {
            return;
        }
        XmlNode cfgs = config.findNode("cfgs");
        if (cfgs != null) {
            for (XmlNode cfg : cfgs.getChildren()) {
                if ("payconfirm".equals(cfg.get("key"))) {
                    chargeConfig.set("payconfirm", cfg.get("cfg"));
                }
            }
        }
        XmlNode rules = config.findNode("gerrules");
        if (rules != null) {
            channelStatusList = new ArrayList<XmlNode>(rules.getChildren());
        }
    }

    /** Logs a pay-view event (eventType 2). */
    public static void trackEvent(Context context, String eventId, String propsId, String prodName, String policy, String channel, String phone, String reason) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("eventType", "2");
        data.put("eventId", eventId);
        data.put("propsCode", propsId == null ? "" : propsId);
        data.put("propsName", prodName == null ? "" : prodName);
        data.put("chargePolicy", policy == null ? "" : policy);
        data.put("chargeChannel", channel == null ? "" : channel);
        data.put("smsPhone", phone == null ? "" : phone);
        data.put("reasonCode", reason == null ? "" : reason);
        EventLogger.logEvent(context, data, null);
    }

    /** Logs a plain event (eventType 1). */
    public static void reportEvent(Context context, String eventId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("eventType", "1");
        data.put("eventId", eventId);
        EventLogger.logEvent(context, data, null);
    }

    public static void showNetworkError(Context context) {
        Utils.showToastString(context, "网络连接失败，请检查网络后重试！");
    }
}
