/*
 * Reads and stores the game's share configuration. isShareEnabled and getDefaultGameName read
 * BillingManager's charge configuration. loadShareData fetches the share texts and stores them in
 * the game_share preferences, and needsShareData reports whether a non-empty text has been stored
 * yet. shareToSina and sendSms hand a text to another app through an intent and show a toast when
 * no app can take it.
 */
package cn.cmgame.billing.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

/**
 * Game sharing: the share texts the server configures (kept in the "game_share" preferences),
 * and handing a text to the Sina Weibo app or to the SMS app.
 */
public class BillingUtil {
    public static final String SINA_SWITCH_KEY = "sina_share_switch";
    public static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/cmgc/screenshot";
    private static final String SHARE_PREFS = "game_share";

    public static boolean readBoolean(Context context, String key) {
        // Only the exact stored string "true" counts; a missing value or "TRUE" gives false.
        return "true".equals(DataStore.getInternalData(context, key));
    }

    public static String readString(Context context, String group, String key) {
        // A missing key yields an empty string, never null, so callers can test the result with
        // isEmpty.
        return context.getSharedPreferences(group, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getDefaultGameName(Context context) {
        // The configured gamename wins when BillingManager exists and has a non-empty one;
        // otherwise the app's label from the package manager is used.
        if (BillingManager.getInstance() != null && !TextUtils.isEmpty(BillingManager.getInstance().getChargeConfig().get("gamename"))) {
            return BillingManager.getInstance().getChargeConfig().get("gamename");
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static void shareToSina(Context context, String text, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Setting the package limits the intent to that one app; if it is not installed,
        // startActivity throws ActivityNotFoundException, which is caught below.
        intent.setPackage("com.sina.weibo");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, image);
        } else {
            intent.setType("text/plain");
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showToastString(context, "请先安装新浪微博客户端");
        }
    }

    public static void sendSms(Context context, String text) {
        // The smsto: URI carries no number, so the messaging app opens with the body filled in and
        // the recipient left to the user.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showToastString(context, "无法打开短信");
        }
    }

    /** Sharing is on when the game's charge configuration says gameshare 1. */
    public static boolean isShareEnabled(Context context) {
        return BillingManager.getInstance() != null && "1".equals(BillingManager.getInstance().getChargeConfig().get("gameshare"));
    }

    /** True while the share texts have not been loaded from the server. */
    public static boolean needsShareData(Context context) {
        // The stored share_content serves as the marker: once loadShareData stores a non-empty
        // text this turns false, but an answer with an empty shareContent leaves it true.
        return TextUtils.isEmpty(readString(context, SHARE_PREFS, "share_content"));
    }

    /** Loads switchConfig/gameShare and keeps its name, text and link for ShareView. */
    public static void loadShareData(final Context context, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        // BillingManager must already be initialised here, since its instance is used without a
        // null check.
        params.put("contentId", BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
        params.put("channelId", BillingManager.getInstance().getGameInfo().get("usr-tb-chid"));
        new ListenerBillingProvider(params) {
            @Override
            public String getUrl() {
                return "http://drm.example/egsb/switchConfig/gameShare";
            }

            @Override
            public void onParsed(Object result) {
                // A result that is not an XmlNode, or that lacks a gameShare node, is reported as
                // failure code "-1", and nothing is stored then.
                XmlNode share = result instanceof XmlNode ? ((XmlNode) result).findNode("gameShare") : null;
                if (share == null) {
                    callback.onFailure("-1", "no share data");
                    return;
                }
                SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE).edit();
                editor.putString("game_name", share.get("name"));
                editor.putString("share_content", share.get("shareContent"));
                editor.putString("share_link", share.get("gameDetailUrl"));
                // commit writes synchronously before onSuccess, so a caller that reads the texts
                // inside its callback sees the new values.
                editor.commit();
                callback.onSuccess(share);
            }

            @Override
            public void onError(String code, String message) {
                callback.onFailure(code, message);
            }
        }.launch();
    }
}
