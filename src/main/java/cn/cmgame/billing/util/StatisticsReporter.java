/*
 * Builds a fresh string map for each event and hands it to EventLogger.logEvent with the given
 * context. report tags a server call with event type 5, the call's name as event id, the elapsed
 * time and a result code. reportStart and reportCancel each send one fixed type and id pair.
 */
package cn.cmgame.billing.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.cmgame.stats.EventLogger;

/**
 * Reports to the statistics log (EventLogger): each server call with its duration and result
 * code ("0" = ok), the start of the game and a cancelled payment.
 */
public class StatisticsReporter {
    private static StatisticsReporter instance;

    public static synchronized StatisticsReporter getInstance() {
        if (instance == null) {
            instance = new StatisticsReporter();
        }
        return instance;
    }

    public void report(Context context, String api, long startTimeMs, String resultCode) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("eventType", "5");
        data.put("eventId", api);
        // Elapsed milliseconds since the caller's start stamp: started at 1000 and logged at 1350
        // gives "350".
        data.put("costTime", String.valueOf(System.currentTimeMillis() - startTimeMs));
        // A null result code is sent as an empty string.
        data.put("resultCode", resultCode == null ? "" : resultCode);
        EventLogger.logEvent(context, data, null);
    }

    public void reportStart(Context context) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("eventType", "1");
        data.put("eventId", "E0001");
        EventLogger.logEvent(context, data, null);
    }

    public void reportCancel(Context context) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("eventType", "2");
        data.put("eventId", "E0002_4");
        EventLogger.logEvent(context, data, null);
    }
}
