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

    public static void initializeApp(Activity paramActivity) {
        initializeApp(paramActivity, null, null, null);
    }

    public static void initializeApp(Activity paramActivity, String appId, String appKey, String openId) {
        BillingManager.initializeApp(paramActivity, appId, appKey, openId);
    }

    /**
     * @deprecated
     */
    public static void setLoginCallback(Context paramContext) {
        sendLoginBroadcast(paramContext);
    }

    /**
     * @deprecated
     */
    private static void sendLoginBroadcast(Context paramContext) {
        BillingManager.setLoginCallback(new GameInterface.ILoginCallback() {
            public void onResult(int resultCode, String uid, Object desc) {
                Intent localIntent = new Intent("cn.cmgame.sdk.intent.action.LOGIN_RESULT");
                localIntent.putExtra("login_result", resultCode);
                localIntent.putExtra("login_uid", uid);
                if (desc != null)
                    localIntent.putExtra("login_descn", desc.toString());
                paramContext.sendBroadcast(localIntent);
            }
        });
    }

    public static void setLoginCallback(Context paramContext, GameInterface.ILoginCallback paramILoginCallback) {
        BillingManager.setLoginCallback(paramILoginCallback);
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
    private static void sendPayBroadcast(Context paramContext, boolean paramBoolean1, boolean paramBoolean2, final String orderId, final String via) {
        BillingManager.doBilling(paramContext, paramBoolean1, !paramBoolean2 ? 1 : 2, orderId, via, new GameInterface.IPayCallback() {
            public void onResult(int resultCode, String caller, Object desc) {
                Intent localIntent = new Intent("cn.cmgame.sdk.intent.action.PAY_RESULT");
                localIntent.putExtra("result_code", resultCode);
                localIntent.putExtra("billing_index", caller);
                paramContext.sendBroadcast(localIntent);
            }
        });
    }

    public static void doBilling(Context context, boolean unityOrientation, int flag, String orderId, String via, GameInterface.IPayCallback callback) {
        BillingManager.doBilling(context, unityOrientation, flag, orderId, via, callback);
    }

    public static void doBilling(Context context, boolean unityOrientation, boolean needConfirm, String orderId, String via, GameInterface.IPayCallback callback) {
        BillingManager.doBilling(context, unityOrientation, !needConfirm ? 1 : 2, orderId, via, callback);
    }

    /**
     * @deprecated
     */
    public static void exit(Context paramContext) {
        sendExitBroadcast(paramContext);
    }

    public static void exit(Context paramContext, GameInterface.GameExitCallback paramGameExitCallback) {
        if (paramGameExitCallback == null)
            BillingManager.exit(paramContext);
        else
            BillingManager.exit(paramContext, paramGameExitCallback);
    }

    /**
     * @deprecated
     */
    private static void sendExitBroadcast(Context paramContext) {
        BillingManager.exit(paramContext, new GameInterface.GameExitCallback() {
            public void onCancelExit() {
                Intent localIntent = new Intent("cn.cmgame.sdk.intent.action.EXIT_RESULT");
                localIntent.putExtra("result_code", 0);
                paramContext.sendBroadcast(localIntent);
            }

            public void onConfirmExit() {
                Intent localIntent = new Intent("cn.cmgame.sdk.intent.action.EXIT_RESULT");
                localIntent.putExtra("result_code", 1);
                paramContext.sendBroadcast(localIntent);
            }
        });
    }

    public static void exitApp() {
        BillingManager.exitApp();
    }

    public static void exitForUnity(Context context) {
        BillingManager.exit(context);
    }

    public static void commitScore(Context context, long score, GameLeaderboard.ISimpleCallback paramISimpleCallback) {
        LeaderboardManager.commitScore(context, score, paramISimpleCallback);
    }

    public static void initializeLeaderboard(Activity paramActivity, String appId, String appKey, String paramString3) {
        LeaderboardManager.initializeLeaderboard(paramActivity, appId, appKey, paramString3);
    }

    public static void showLeaderboard(Context paramContext) {
        LeaderboardManager.showLeaderboard(paramContext);
    }

    public static void viewMoreGames(Context context) {
        BillingManager.openPortal(context);

    }

    public static void showStartDialog(Context context, boolean paramBoolean1, boolean paramBoolean2, GameInterface.ILaunchCallback callback) {
        BillingManager.showStartDialog(context, paramBoolean1, paramBoolean2, callback);

    }

    public static void doScreenShotShare(Context context, Uri uri) {
        BillingManager.doScreenShotShare(context, uri);

    }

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
