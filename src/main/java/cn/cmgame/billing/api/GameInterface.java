/*
 * Static entry points a game calls for setup, login, charging, exit, leaderboard, sharing,
 * activation and subscription flags, and the gamepad. Every method passes its arguments as given
 * to the static method of the same name on GameBilling and returns that method's result, so the
 * class keeps no state of its own. The nested interfaces are the callbacks the game implements and
 * passes in: pay and login results, the user's choice at exit, and the end of the start animation.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import cn.cmgame.billing.internal.GameBilling;
import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.leaderboard.api.GameLeaderboard;

/**
 * The SDK as the game sees it. Every call is handed to GameBilling, which does the work.
 */
public class GameInterface {

    /** Result of a charge: 1 paid, 2 failed, 3 cancelled by the user, 4 package subscribed. */
    public interface IPayCallback {
        /**
         * billingIndex names the charge item, the same key the game passed to doBilling. desc is
         * typed Object, so a receiver must check its runtime type before casting it.
         */
        void onResult(int resultCode, String billingIndex, Object desc);
    }

    /** Result of the login: 1/2 logged in by number/account (userId = identityid), 11/22 failed. */
    public interface ILoginCallback {
        void onResult(int resultCode, String userId, Object desc);
    }

    /**
     * The game implements both methods: one runs when the user confirms leaving, the other when
     * the user stays.
     */
    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    public interface ILaunchCallback {
        /**
         * Receives the start dialog's outcome, passed to showStartDialog below.
         */
        void onAnimationCompleted(boolean isMusicOn);
    }

    public static void initializeApp(Activity activity) {
        GameBilling.initializeApp(activity);
    }

    /**
     * appId, appKey and openId go through unchanged. The one-argument form above takes none of
     * them.
     */
    public static void initializeApp(Activity activity, String appId, String appKey, String openId) {
        GameBilling.initializeApp(activity, appId, appKey, openId);
    }

    /**
     * @deprecated
     */
    public static void setLoginCallback(Context context) {
        GameBilling.setLoginCallback(context);
    }

    public static void setLoginCallback(Context context, ILoginCallback callback) {
        GameBilling.setLoginCallback(context, callback);
    }

    /**
     * This form differs from the next only in its third parameter's type. An int argument selects
     * this form and a boolean literal selects the needConfirm form, so a call written with true or
     * false never reaches this one.
     */
    public static void doBilling(Context context, boolean unityOrientation, int flag, String billingIndex, String via, IPayCallback callback) {
        GameBilling.doBilling(context, unityOrientation, flag, billingIndex, via, callback);
    }

    public static void doBilling(Context context, boolean unityOrientation, boolean needConfirm, String billingIndex, String via, IPayCallback callback) {
        GameBilling.doBilling(context, unityOrientation, needConfirm, billingIndex, via, callback);
    }

    /**
     * @deprecated
     */
    public static void doBilling(Context context, boolean unityOrientation, boolean needConfirm, String billingIndex) {
        // These deprecated forms take no IPayCallback, so this call hands the game no result
        // object.
        GameBilling.doBilling(context, unityOrientation, needConfirm, billingIndex);
    }

    /**
     * @deprecated
     */
    public static void doBilling(Context context, boolean unityOrientation, boolean needConfirm, String billingIndex, String via) {
        GameBilling.doBilling(context, unityOrientation, needConfirm, billingIndex, via);
    }

    public static void exit(Context context, GameExitCallback callback) {
        GameBilling.exit(context, callback);
    }

    /**
     * @deprecated
     */
    public static void exit(Context context) {
        // This form takes no GameExitCallback, so the game passes nothing to learn the user's
        // choice.
        GameBilling.exit(context);
    }

    public static void exitForUnity(Context context) {
        GameBilling.exitForUnity(context);
    }

    public static void setExtraArguments(String extra) {
        GameBilling.setExtraArguments(extra);
    }

    /**
     * The one-argument form above takes a single string. This form takes a key and a value, both
     * passed through as given.
     */
    public static void setExtraArguments(String key, String value) {
        GameBilling.setExtraArguments(key, value);
    }

    public static void exitApp() {
        GameBilling.exitApp();
    }

    /**
     * The result comes back through GameLeaderboard's callback type rather than one of the
     * interfaces declared here.
     */
    public static void commitScore(Context context, long score, GameLeaderboard.ISimpleCallback callback) {
        GameBilling.commitScore(context, score, callback);
    }

    public static void initializeLeaderboard(Activity activity, String appId, String appKey, String openId) {
        GameBilling.initializeLeaderboard(activity, appId, appKey, openId);
    }

    public static void showLeaderboard(Context context) {
        GameBilling.showLeaderboard(context);
    }

    public static void viewMoreGames(Context context) {
        GameBilling.viewMoreGames(context);
    }

    /**
     * isTwo and setDpi are forwarded untouched. The callback's onAnimationCompleted is how the
     * game hears back.
     */
    public static void showStartDialog(Context context, boolean isTwo, boolean setDpi, ILaunchCallback callback) {
        GameBilling.showStartDialog(context, isTwo, setDpi, callback);
    }

    public static void doScreenShotShare(Context context, Uri uri) {
        GameBilling.doScreenShotShare(context, uri);
    }

    public static int getGamePlayerAuthState() {
        return GameBilling.getGamePlayerAuthState();
    }

    public static boolean getActivateFlag(String key) {
        return GameBilling.getActivateFlag(key);
    }

    public static int getSubscribeState(String packageId) {
        return GameBilling.getSubscribeState(packageId);
    }

    public static void initGamepad(Context context) {
        GameBilling.initGamepad(context);
    }

    /**
     * Each gamepad query takes a Context and returns GameBilling's answer directly, with no
     * caching here.
     */
    public static boolean isGamepadReady(Context context) {
        return GameBilling.isGamepadReady(context);
    }

    public static String getGamepadId(Context context) {
        return GameBilling.getGamepadId(context);
    }

    public static int getGamepadBattery(Context context) {
        return GameBilling.getGamepadBattery(context);
    }

    public static void setGamepadCallback(Gamepad.GamepadCallback callback) {
        GameBilling.setGamepadCallback(callback);
    }

    public static void setConnectionListener(Gamepad.GamepadConnectionListener listener) {
        GameBilling.setConnectionListener(listener);
    }

    /**
     * hat and grip are forwarded as raw ints, with no range check at this level.
     */
    public static void setJoyStickRadius(int hat, int grip) {
        GameBilling.setJoyStickRadius(hat, grip);
    }
}
