/*
 * Exposes a static facade that forwards game-side calls for app setup, login, payment, exit,
 * leaderboard, activation and subscription flags, extra arguments and gamepad access to
 * BillingManager, SubscribeManager, LeaderboardManager and GamepadHelper, holding no state of its
 * own. The deprecated overloads that take no callback install their own callback, which turns each
 * result into an Intent broadcast on the given Context, so a receiver registered for the matching
 * action string reads the outcome from extras. The newer overloads hand the caller's callback
 * straight through instead.
 */
package cn.cmgame.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.gamepad.context.GamepadHelper;
import cn.cmgame.leaderboard.api.GameLeaderboard;
import cn.cmgame.leaderboard.core.LeaderboardManager;

public class GameBilling {

    /**
     * Passes null for appId, appKey and openId, so whatever BillingManager does with missing
     * credentials applies here.
     */
    public static void initializeApp(Activity activity) {
        initializeApp(activity, null, null, null);
    }

    public static void initializeApp(Activity activity, String appId, String appKey, String openId) {
        BillingManager.initializeApp(activity, appId, appKey, openId);
    }

    /**
     * @deprecated
     */
    public static void setLoginCallback(Context context) {
        sendLoginBroadcast(context);
    }

    /**
     * @deprecated
     */
    private static void sendLoginBroadcast(Context context) {
        // Registers a callback that rebroadcasts each login result under the login action, with
        // the code and uid as extras; the description extra is added only when desc is non-null,
        // as its toString() text.
        BillingManager.setLoginCallback(new GameInterface.ILoginCallback() {
            public void onResult(int resultCode, String uid, Object desc) {
                Intent intent = new Intent("cn.cmgame.sdk.intent.action.LOGIN_RESULT");
                intent.putExtra("login_result", resultCode);
                intent.putExtra("login_uid", uid);
                if (desc != null)
                    intent.putExtra("login_descn", desc.toString());
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The context argument is not forwarded; only the callback reaches BillingManager.
     */
    public static void setLoginCallback(Context context, GameInterface.ILoginCallback callback) {
        BillingManager.setLoginCallback(callback);
    }

    /**
     * @deprecated
     */
    public static void doBilling(Context context, boolean unityOrientation, boolean needConfirm, String orderId) {
        sendPayBroadcast(context, unityOrientation, needConfirm, orderId, null);
    }

    /**
     * @deprecated
     */
    public static void doBilling(Context context, boolean unityOrientation, boolean needConfirm, String orderId, String via) {
        sendPayBroadcast(context, unityOrientation, needConfirm, orderId, via);
    }

    /**
     * @deprecated
     */
    private static void sendPayBroadcast(Context context, boolean unityOrientation, boolean needConfirm, final String orderId, final String via) {
        // needConfirm false maps to flag 1 and true to flag 2, the same mapping used by the
        // callback overload below. The broadcast carries only the result code and the caller
        // string as billing_index; desc is dropped.
        BillingManager.doBilling(context, unityOrientation, !needConfirm ? 1 : 2, orderId, via, new GameInterface.IPayCallback() {
            public void onResult(int resultCode, String caller, Object desc) {
                Intent intent = new Intent("cn.cmgame.sdk.intent.action.PAY_RESULT");
                intent.putExtra("result_code", resultCode);
                intent.putExtra("billing_index", caller);
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Unlike the boolean overloads, the flag is passed through unchanged, so the caller chooses
     * the integer directly.
     */
    public static void doBilling(Context context, boolean unityOrientation, int flag, String orderId, String via, GameInterface.IPayCallback callback) {
        BillingManager.doBilling(context, unityOrientation, flag, orderId, via, callback);
    }

    public static void doBilling(Context context, boolean unityOrientation, boolean needConfirm, String orderId, String via, GameInterface.IPayCallback callback) {
        BillingManager.doBilling(context, unityOrientation, !needConfirm ? 1 : 2, orderId, via, callback);
    }

    /**
     * @deprecated
     */
    public static void exit(Context context) {
        sendExitBroadcast(context);
    }

    public static void exit(Context context, GameInterface.GameExitCallback callback) {
        // A null callback falls back to the single-argument BillingManager.exit instead of passing
        // null on.
        if (callback == null)
            BillingManager.exit(context);
        else
            BillingManager.exit(context, callback);
    }

    /**
     * @deprecated
     */
    private static void sendExitBroadcast(Context context) {
        // Cancel and confirm share one action string and differ only in result_code: 0 for cancel,
        // 1 for confirm.
        BillingManager.exit(context, new GameInterface.GameExitCallback() {
            public void onCancelExit() {
                Intent intent = new Intent("cn.cmgame.sdk.intent.action.EXIT_RESULT");
                intent.putExtra("result_code", 0);
                context.sendBroadcast(intent);
            }

            public void onConfirmExit() {
                Intent intent = new Intent("cn.cmgame.sdk.intent.action.EXIT_RESULT");
                intent.putExtra("result_code", 1);
                context.sendBroadcast(intent);
            }
        });
    }

    public static void exitApp() {
        BillingManager.exitApp();
    }

    /**
     * Same call that exit(context, null) ends up making.
     */
    public static void exitForUnity(Context context) {
        BillingManager.exit(context);
    }

    public static void commitScore(Context context, long score, GameLeaderboard.ISimpleCallback callback) {
        LeaderboardManager.commitScore(context, score, callback);
    }

    public static void initializeLeaderboard(Activity activity, String appId, String appKey, String openId) {
        LeaderboardManager.initializeLeaderboard(activity, appId, appKey, openId);
    }

    public static void showLeaderboard(Context context) {
        LeaderboardManager.showLeaderboard(context);
    }

    public static void viewMoreGames(Context context) {
        BillingManager.openPortal(context);

    }

    public static void showStartDialog(Context context, boolean isTwo, boolean setDpi, GameInterface.ILaunchCallback callback) {
        BillingManager.showStartDialog(context, isTwo, setDpi, callback);

    }

    public static void doScreenShotShare(Context context, Uri uri) {
        BillingManager.doScreenShotShare(context, uri);

    }

    /**
     * Returns SubscribeManager.getFiveState() as is.
     */
    public static int getGamePlayerAuthState() {
        return SubscribeManager.getFiveState();
    }

    public static boolean getActivateFlag(String key) {
        return BillingManager.getActivateFlag(key);
    }

    public static void setActivateFlag(String key, boolean flag) {
        BillingManager.setActivateFlag(key, flag);
    }

    public static int getSubscribeState(String s) {
        return SubscribeManager.getSubscribeState(s);
    }

    public static void setExtraArguments(String extra) {
        BillingManager.setExtraArguments(extra);
    }

    public static void setExtraArguments(String key, String value) {
        BillingManager.setExtraArguments(key, value);
    }

    //================Gamepad================
    public static void initGamepad(Context context) {
        GamepadHelper.initGamepad(context);
    }

    public static boolean isGamepadReady(Context context) {
        return GamepadHelper.isGamepadReady(context);
    }

    public static String getGamepadId(Context context) {
        return GamepadHelper.getGamepadId(context);
    }

    public static int getGamepadBattery(Context context) {
        return GamepadHelper.getGamepadBattery(context);
    }

    public static void setGamepadCallback(Gamepad.GamepadCallback cb) {
        GamepadHelper.setGamepadCallback(cb);
    }

    public static void setConnectionListener(Gamepad.GamepadConnectionListener cb) {
        GamepadHelper.setConnectionListener(cb);
    }

    public static void setJoyStickRadius(int hat, int grip) {
        GamepadHelper.setJoyStickRadius(hat, grip);
    }
}
