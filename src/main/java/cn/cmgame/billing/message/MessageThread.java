/*
 * Runs a background polling loop that, when external storage is mounted at start, wakes every five
 * seconds to stamp a heartbeat file, reinitialize billing if its state is missing, possibly
 * refresh the login, and periodically query a push-message service. Query frequency depends on a
 * stored start flag: every 20 minutes when the flag is present, every 6 hours when absent,
 * measured against a last-attempt time kept in DataStore. Returned messages are filtered against
 * the comma-separated ID list in msg.txt, so at most one unseen message per query becomes a system
 * notification, and its ID is then appended. The login refresh fires only when the cached user's
 * update time is stale and the clock is within two seconds of a randomly chosen moment between
 * 01:00 and 06:00.
 */
package cn.cmgame.billing.message;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageThread extends Thread {
    public static final String TAG = "MSThread";
    /**
     * Application context, used for storage, network checks and notifications.
     */
    private Context mContext;
    private Activity activity;
    private String currentTimeStamp;

    /**
     * Starting at 0 puts it outside any day's 01:00-06:00 window, so the first isInTimeRange call
     * always picks a fresh random moment.
     */
    private long nextRefreshTime = 0;

    /**
     * 是否有新的未显示过的消息
     */
    private boolean hasNewMessage;

    /**
     * 20 minutes, i.e. 1,200,000 ms.
     */
    private static final long INTERVAL_20_MIN = 1 * 20 * 60 * 1000l;

    /**
     * 6 hours, i.e. 21,600,000 ms.
     */
    private static final long INTERVAL_6_HOUR = 6 * 60 * 60 * 1000l;

    /**
     * DataStore key holding the epoch milliseconds of the last fetch attempt, read back by
     * isIntervalElapsed.
     */
    private static final String KEY_LAST_MESSAGE_AD_TIME = "lastMessageAdTime";

    public MessageThread(Activity activity) {

        this.activity = activity;
        this.mContext = activity.getApplicationContext();

        Utils.log(TAG, "NEW MST", true);
    }

    /**
     * 读取消息文件,判断是否已经显示过该消息
     */
    private boolean isMessageRecorded(String msgId) {
        // msg.txt holds seen IDs joined by commas; a match must be exact, so with contents "3,7"
        // the ID "37" is not recorded. An empty ID or a missing or empty file yields false.
        if (!TextUtils.isEmpty(msgId)) {
            String str = Utils.readSdFileText("msg.txt");
            if (!TextUtils.isEmpty(str)) {
                String[] id = str.split(",");
                for (int i = 0; i < id.length; i++) {
                    if (msgId.equals(id[i])) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * 记录已显示过的消息ID
     */
    private void recordMessage(String msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            String str = Utils.readSdFileText("msg.txt");
            if (!TextUtils.isEmpty(str)) {
                // Appends rather than rewrites, so the file grows by one ID per shown message;
                // e.g. "3,7" becomes "3,7,9".
                str += "," + msgId;
            } else {
                str = msgId;
            }
            byte[] b = Utils.toUtf8Bytes(str);
            Utils.writeFile2Sd(b, "msg.txt");
        }
    }

    private boolean shouldRefreshMessages(String currentTimeStamp) {
        try {
            Utils.log(TAG, "isEmptyOrValidate()");
            Long currentTime = 0l;
            Long localTime = 0l;

            XmlNode node = DataStore.getLocalUser(mContext);
            String sTime = "";
            if (node != null) {
                sTime = node.get("updatetime");
            }
            Utils.log(TAG, "localTime" + sTime);

            // Both timestamps must be present; a missing update time or an unparsable value
            // (caught below) means no refresh.
            if (!TextUtils.isEmpty(sTime) && !TextUtils.isEmpty(currentTimeStamp)) {
                localTime = Long.valueOf(sTime);
                currentTime = Long.valueOf(currentTimeStamp);
                // The stale check alone is not enough: isInTimeRange must also agree, and that
                // call may move nextRefreshTime.
                if (currentTime > (localTime + Const.USER_INFO_REFRESH_INTERVAL)) {
                    if (isInTimeRange()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static long randomTime(Long min, Long max) {
        // Returns a value in [min, max); e.g. 01:00 to 06:00 spans 18,000,000 ms, so a random draw
        // of 0.5 yields 03:30.
        return min + (long) (Math.random() * (max - min));
    }

    /**
     * 显示Notification
     */
    private void showNotification(Context context, XmlNode node) {
        // Cleared here so the next call to showNewMessages can select another unseen message.
        hasNewMessage = false;
        if (node != null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = node.get("title");
            // A message with an empty title produces no notification.
            if (!TextUtils.isEmpty(title)) {
                int icon_id = ResourceUtil.getDrawableId("gc_notification_icon");
                Notification notification = new Notification(icon_id, title, System.currentTimeMillis());
                // Auto-cancel removes the notification once tapped; tapping opens the message link
                // through a VIEW intent.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                Uri uri = Uri.parse(node.get("link"));
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                PendingIntent pd = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setLatestEventInfo(context, title, node.get("content"), pd);
                // The message ID doubles as the notification ID, so a later message with the same
                // ID replaces the shown one.
                int messageId = Integer.valueOf(node.get("id"));
                nm.notify(messageId, notification);
            }
        }
    }

    /**
     * 显示Notification
     */
    private void showNewMessages(Context context, List<XmlNode> nodes) {
        XmlNode msg = null;
        String msgId = "";
        // Only the first node, in list order, whose ID is not yet in msg.txt is chosen; once
        // hasNewMessage is set, later nodes are skipped. E.g. with "3,7" recorded and IDs 7, 9,
        // 12, only 9 is shown.
        for (final XmlNode node : nodes) {
            if (node != null) {
                msgId = node.get("id");
                if (!hasNewMessage) {
                    if (!isMessageRecorded(msgId)) {
                        hasNewMessage = true;
                        msg = node;
                    }
                }
            }
        }
        if (hasNewMessage && null != msg) {
            showNotification(context, msg);
            recordMessage(msg.get("id"));
        }
    }

    /**
     * 判断用户信息是否有更新
     */
    private void loadLocalUserInfo() {
        Utils.log(TAG, "getLocalUserInfo()");
        // Stores the current time as a decimal string for the staleness comparison.
        currentTimeStamp = System.currentTimeMillis() + "";
        if (shouldRefreshMessages(currentTimeStamp)) {
            LoginManager.getInstance().refreshLogin();
        }
    }

    /**
     * 设置间隔,控制获取频率
     */
    private void fetchPushMessages() {
        Utils.log(TAG, "getPushMsgInfo()");
        // The attempt time is saved before the instance, game-info and network checks, so an
        // offline or skipped attempt still restarts the interval.
        DataStore.setExternalData(mContext, KEY_LAST_MESSAGE_AD_TIME, String.valueOf(new Date().getTime()));
        if (BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null && Utils.isNetworkConnected(mContext)) {
            Utils.log(TAG, "getPushMsgInfo()contentID:" + BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
            Utils.log(TAG, "getPushMsgInfo()channelId:" + BillingManager.getInstance().getGameInfo().get("usr-tb-chid"));
            // The channel and content IDs both come from the billing game info under the
            // usr-tb-chid and usr-tb-cid keys.
            queryPushMessages(BillingManager.getInstance().getGameInfo().get("usr-tb-chid"), BillingManager.getInstance().getGameInfo().get("usr-tb-cid"), new ResultCallback() {

                @Override
                public void onSuccess(Object data) {
                    Utils.log(TAG, "T_R >>SD >>RT >>NET&T >>GET >>OK", true);
                    if (data instanceof XmlNode) {
                        XmlNode fnode = (XmlNode) data;
                        // Messages are expected as children of a pushmessages node; without it the
                        // response is ignored.
                        XmlNode pnode = fnode.findNode("pushmessages");
                        if (pnode != null) {
                            List<XmlNode> nodes = pnode.getChildren();
                            Utils.log(TAG, "T_R >>SD >>RT >>NET&T >>GET >>OK >>" + nodes.size(), true);
                            if (mContext != null) {
                                showNewMessages(mContext, nodes);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String failCode, String msg) {
                    Utils.log(TAG, "T_R >>SD >>RT >>NET&T >>GET FAIL" + msg, true);
                }
            });
        }
    }

    /**
     * Returns true when no last time is stored, false when the stored value does not parse, and
     * otherwise true only if strictly more than interval ms have passed; e.g. with the 20-minute
     * interval, exactly 1,200,000 ms elapsed still gives false.
     */
    private boolean isIntervalElapsed(long interval) {
        String last = DataStore.getExternalData(mContext, KEY_LAST_MESSAGE_AD_TIME);
        if (!TextUtils.isEmpty(last)) {
            try {
                Long TimeLast = Long.valueOf(last);
                Long TimeNow = new Date().getTime();
                Utils.log(TAG, "TimeLast:" + TimeLast + ", TimeNow:" + TimeNow + ",Delta:" + (TimeNow - TimeLast));
                if (TimeNow - TimeLast <= interval)
                    return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static void queryPushMessages(final String channelId, final String contentId, final ResultCallback callback) {
        RequestParams rps = new RequestParams();
        // Without a BillingManager instance no request is sent and the callback is never invoked.
        if (BillingManager.getInstance() != null) {
            // With no active user, uid and ub are sent as empty strings.
            if (LoginManager.getActiveUser() != null) {
                XmlNode user = LoginManager.getActiveUser();
                rps.put("uid", user.get("uid"));
                rps.put("ub", user.get("ub"));
            } else {
                rps.put("uid", "");
                rps.put("ub", "");
            }
            rps.put("clientType", "2");
            rps.put("channelId", channelId);
            rps.put("contentId", contentId);

            // Errors go to onFailure and parsed responses to onSuccess; with a null callback
            // results are dropped.
            new ListenerBillingProvider(rps) {
                @Override
                public void onError(String statusCode, String msg) {
                    if (callback != null) {
                        callback.onFailure(statusCode, msg);
                    }
                }

                @Override
                public String getUrl() {
                    return "https://push.billing.example/egsb/message/queryPushMessages";
                }

                @Override
                public void onParsed(Object data) {
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public String getMethod() {
                    return "POST";
                }

            }.launch();
        }
    }

    /*
     * 判断当前时间是否在01:00-06:00之间随机选定的检测时间前后2秒内
     * */
    public boolean isInTimeRange() {
        Utils.log(TAG, "isTimeRange");
        Long currentTime = System.currentTimeMillis();

        // Both bounds use today's date with hour, minute and second set, keeping the current
        // milliseconds.
        Calendar timeMin = Calendar.getInstance();
        timeMin.set(Calendar.HOUR_OF_DAY, 1);
        timeMin.set(Calendar.MINUTE, 0);
        timeMin.set(Calendar.SECOND, 0);
        Long longTimeMin = timeMin.getTimeInMillis();

        Calendar timeMax = Calendar.getInstance();
        timeMax.set(Calendar.HOUR_OF_DAY, 6);
        timeMax.set(Calendar.MINUTE, 0);
        timeMax.set(Calendar.SECOND, 0);
        Long longTimeMax = timeMax.getTimeInMillis();

        //判断下次检测时间的有效性
        if (nextRefreshTime >= longTimeMin && nextRefreshTime <= longTimeMax) {
            Long maxTime = nextRefreshTime + 2000;
            Long minTime = nextRefreshTime - 2000;
            if (currentTime >= minTime && currentTime <= maxTime) {
                Utils.log(TAG, "01:00-06:00左右");
                return true;
            } else {
                return false;
            }
        } else {
            nextRefreshTime = randomTime(longTimeMin, longTimeMax);
            Utils.log(TAG, "randomTime:" + formatTime(nextRefreshTime));
            return false;
        }
    }

    public String formatTime(long ms) {
        // Uses the 12-hour hour field with no AM/PM marker; it is only used for logging.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return formatter.format(c.getTime());
    }

    @Override
    public void run() {
        Utils.log(TAG, "T_R", true);
        // Checked once; if storage is not mounted the thread ends without polling.
        if (!Utils.isSdCardMounted()) {
            return;
        }
        Utils.log(TAG, "T_R >>SD", true);

        String startIndex = "";
        while (true) {
            try {
                String currentTimeStamp = (System.currentTimeMillis() + "");
                // Rewritten each cycle with the current time as a heartbeat before the five-second
                // pause.
                Utils.writeFile2Sd(Utils.toUtf8Bytes(currentTimeStamp), "msgflag.txt");

                sleep(5000);

                Utils.log(TAG, "T_R >>SD>>RT", true);
                // Reinitializes when the instance, its runtime data or its game info is missing.
                if (BillingManager.getInstance() == null || BillingManager.getRuntimeData() == null || (BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() == null)) {
                    Utils.log(TAG, "T_R >>SD >>RT >>I", true);
                    BillingManager.reinitialize(mContext);
                }

                loadLocalUserInfo();

                // A present start flag selects the 20-minute interval; an empty one selects the
                // 6-hour interval.
                startIndex = DataStore.readExternalData(mContext, "last_start_flag", true);
                if (TextUtils.isEmpty(startIndex)) {
                    boolean should = isIntervalElapsed(INTERVAL_6_HOUR);
                    Utils.log(TAG, "--6Hour refresh：" + should + ";startIndex=" + startIndex);
                    if (should)
                        fetchPushMessages();
                } else {
                    boolean should = isIntervalElapsed(INTERVAL_20_MIN);
                    Utils.log(TAG, "--20Min request： " + should + "; startIndex=" + startIndex);
                    if (should)
                        fetchPushMessages();
                }
            } catch (InterruptedException e) {
                // BillingManager.exitApp stops the thread
                return;
            } catch (Exception ex) {
                // Any other error is only printed, so one failed cycle does not end the loop.
                ex.printStackTrace();
            }
        }
    }
}
