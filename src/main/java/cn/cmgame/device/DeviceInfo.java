/*
 * Collects device and network attributes for logging: telephony identifiers, MAC address, operator
 * and APN codes, network generation, screen size, OS version, a persisted UUID and a root check.
 * getImei, getImsi, getMacAddress and getOperatorType fall back to LogConstants.DEFAULT_ZERO. The
 * IMSI lookup reads hidden platform services through getSubscriberIdBySlot. isDualSim and
 * isPrimaryOperatorSlot call it as well, so one getImsi call may query it several times. Shared
 * mutable state is limited to uuidCache, set inside the synchronized getUUID. START_TIME is fixed
 * when the class loads and is read by getEventInvokeTime.
 */
package cn.cmgame.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import cn.cmgame.sdk.util.Utils;

public class DeviceInfo {

    /**
     * Categories returned by getNetworkCategory.
     */
    public static final int NET_UNKNOWN = 0;
    public static final int NET_2G = 1;
    public static final int NET_3G = 2;
    public static final int NET_4G = 3;
    /**
     * Captured when the class initialises, so getEventInvokeTime counts from the first use of
     * DeviceInfo.
     */
    public static final long START_TIME = System.currentTimeMillis();
    /**
     * getUUID sets this only when it generates a new id, and the background writer thread reads
     * it.
     */
    static String uuidCache = null;

    /**
     * imei, or "0" if not available
     */
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, so TextUtils.isEmpty covers both null and empty before the
        // "0" fallback.
        String imei = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(imei)) {
            imei = LogConstants.DEFAULT_ZERO;
        }
        return imei;
    }

    /**
     * imsi, or "0" if not available
     */
    public static String getImsi(Context context) {
        // The lookup order differs by SIM count. On a dual-SIM device it takes slot 0 if that IMSI
        // matches the primary codes, else slot 1 if it does. On a single-SIM device it takes slot
        // 0 read reflectively. After that it tries TelephonyManager.getSubscriberId, then "0". If
        // neither slot of a dual-SIM phone matches, imsi stays null and falls through to
        // getSubscriberId.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        if (DeviceInfo.isDualSim()) {
            if (DeviceInfo.isPrimaryOperatorSlot(0)) {
                imsi = DeviceInfo.getSubscriberIdBySlot(0);
            } else if (DeviceInfo.isPrimaryOperatorSlot(1)) {
                imsi = DeviceInfo.getSubscriberIdBySlot(1);
            }
        } else {
            imsi = getSubscriberIdBySlot(0);
        }

        if (TextUtils.isEmpty(imsi)) {
            imsi = telephonyManager.getSubscriberId();
        }
        if (TextUtils.isEmpty(imsi)) {
            imsi = LogConstants.DEFAULT_ZERO;
        }
        return imsi;
    }

    /**
     * mac without colons, or "0" if not available
     */
    public static String getMacAddress(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String macAddr = wifiInfo.getMacAddress();

        if (!TextUtils.isEmpty(macAddr)) {
            // Colons are stripped, leaving 12 hex digits for a standard 6-byte address. The
            // stripped value is logged.
            macAddr = macAddr.replace(":", "");
            CommonUtils.log("macAddr---", macAddr);
        } else {
            macAddr = LogConstants.DEFAULT_ZERO;
        }
        return macAddr;
    }

    public static String getApnType(Context context) {
        // With no active network, getNetworkCode returns null and stringOrDefault turns it into
        // "7".
        String apnType = getNetworkCode(context);
        return stringOrDefault(apnType, "7");
    }

    public static String getNetworkCode(Context context) {
        // Returns null when there is no active network, so callers needing a value use getApnType.
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return null;
        }
        return getApnCode(info);
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static String getOperatorType(Context context) {
        String operatorType = LogConstants.DEFAULT_ZERO;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator code maps to "1" for any of three codes, "2" and "3" for one code each,
        // "4" for any other non-empty value, and "0" when nothing is reported.
        String networkOperator = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(networkOperator)) {
            if (networkOperator.equals("46000") || networkOperator.equals("46002")
                    || networkOperator.equals("46007")) {
                operatorType = "1";
            } else if (networkOperator.equals("46001")) {
                operatorType = "2";
            } else if (networkOperator.equals("46003")) {
                operatorType = "3";
            } else {
                operatorType = "4";
            }
        }
        CommonUtils.log("Operator", operatorType);
        return operatorType;
    }

    // CDMA network id or GSM LAC
    public static String getLocationCode(Context context) {
        // The cell location is read only when the network operator string is longer than 4
        // characters. The empty string, not "0", is returned in three cases: when that check
        // fails, when the cell type is neither CDMA nor GSM, or when a SecurityException is
        // thrown.
        String locationCode = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() > 4) {
                CellLocation cellLocation = telephonyManager.getCellLocation();
                if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                    locationCode = cdmaCellLocation.getNetworkId() + "";
                } else if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    locationCode = (gsmCellLocation).getLac() + "";
                }
            }
        } catch (SecurityException e) {
            CommonUtils.log("Location", "no location permission", true);
        }
        CommonUtils.log("Location", locationCode + "");
        return locationCode;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Looks up the app's own package with no extra flags. Null is returned if the lookup
            // throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getNetworkCategory(Context ctx) {
        // Buckets Utils.getNetworkSubtype into categories. The HSPA family, UMTS, EVDO and eHRPD
        // count as 3G. GPRS, EDGE, CDMA, 1xRTT and iDEN count as 2G, and LTE as 4G. Any subtype
        // not listed, including TelephonyManager.NETWORK_TYPE_UNKNOWN, is NET_UNKNOWN.
        int networkSubtype = Utils.getNetworkSubtype(ctx);
        int category = NET_UNKNOWN;

        switch (networkSubtype) {
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:

            case TelephonyManager.NETWORK_TYPE_UMTS:

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:

                category = NET_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                category = NET_2G;
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                category = NET_4G;
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                category = NET_UNKNOWN;
        }

        return category;
    }

    public static String getApnCode(NetworkInfo info) {
        // Wi-Fi gives "0". A non-Wi-Fi network with no extra info gives "7". Otherwise the
        // upper-cased name is tested in the order below, so "cmwap" becomes "CMWAP" and yields
        // "2".
        String apnCode = "7";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            apnCode = "0";
        } else {
            String extraInfo = info.getExtraInfo();
            if (extraInfo == null) {
                return apnCode;
            }
            extraInfo = extraInfo.toUpperCase();
            // unknown APNs are reported by their upper-cased name
            apnCode = extraInfo;
            if (extraInfo.contains("CMNET")) {
                apnCode = "1";
            } else if (extraInfo.contains("CMWAP")) {
                apnCode = "2";
            } else if (extraInfo.contains("UNINET")) {
                apnCode = "5";
            } else if (extraInfo.contains("UNIWAP")) {
                apnCode = "6";
            } else if (extraInfo.contains("CTNET")) {
                apnCode = "3";
            } else if (extraInfo.contains("CTWAP")) {
                apnCode = "4";
            }
        }
        return apnCode;
    }

    public static String stringOrDefault(Object obj, String defaultStr) {
        // Uses obj.toString() when obj and its string are non-null. stringOrDefault(null, "7")
        // gives "7"; stringOrDefault(5, "7") gives "5".
        String result = defaultStr;
        if (obj != null) {
            String s = obj.toString();
            if (s != null) {
                result = s;
            }
        }
        return result;
    }

    /***
     * Runs the commands in the given shell and collects their output lines
     */
    public static ArrayList<String> runShellCommands(String cmd, ArrayList<String> values) {
        // Each value is written as one stdin line, then the output is read until the stream ends.
        // After that the process is waited for and destroyed. On IOException or interruption, the
        // lines collected so far are returned.
        ArrayList<String> ret = new ArrayList<String>();
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            BufferedOutputStream oStr = new BufferedOutputStream(p.getOutputStream());
            BufferedReader bReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String s : values) {
                // Redirecting stderr into stdout puts error messages into the collected lines as
                // well.
                oStr.write((s + " 2>&1\n").getBytes());
            }
            // Without this line the shell would keep waiting for input, and readLine below would
            // never see end of stream.
            oStr.write("exit\n".getBytes());
            oStr.flush();

            while (true) {
                String outs = bReader.readLine();
                if (outs == null) {
                    break;
                }
                ret.add(outs);
            }
            p.waitFor();

        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                try {
                    p.destroy();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    public static String getScreenSize(Activity acty) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = acty.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Gives width*height, such as "720*1280". The numbers come from Display.getWidth and
        // getHeight, not from the DisplayMetrics filled just above.
        return display.getWidth() + "*" + display.getHeight();
    }

    /**
     * Seconds since class load, at least 1
     */
    public static String getEventInvokeTime() {
        // Integer division truncates to whole seconds, and anything up to exactly 1000 ms reports
        // 1. For example, 2500 ms gives 2, and both 999 ms and 1000 ms give 1.
        long endTime = System.currentTimeMillis();
        long timeMS = 1L;
        if (endTime - START_TIME > 1000L) {
            timeMS = (endTime - START_TIME) / 1000L;
        }
        CommonUtils.log("eventInvokeTime", "eventInvokeTime--:" + timeMS);
        return timeMS + "";
    }

    /**
     * Whether both SIM slots report an IMSI
     */
    public static boolean isDualSim() {
        // Two reflective lookups per call; if either throws, the device is treated as single-SIM.
        try {
            String imsi1 = getSubscriberIdBySlot(0);
            String imsi2 = getSubscriberIdBySlot(1);
            if (!TextUtils.isEmpty(imsi1) && !TextUtils.isEmpty(imsi2)) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * OS ver, at most 12 characters
     */
    public static String getOsVersion() {
        String ver = Build.VERSION.RELEASE;
        if (!TextUtils.isEmpty(ver) && ver.length() > 12) {
            ver = ver.substring(0, 12);
        }
        return ver;
    }

    /**
     * A cached value is returned at once. Otherwise the id comes from deviceId.txt via
     * LogFileManager, or from a random UUID with dashes removed (32 hex characters). A new id is
     * cached and written to deviceId.txt on a background thread. When the file supplies the id,
     * uuidCache is not set, so each call reads the file again. Any exception returns "0" without
     * caching.
     */
    public static synchronized String getUUID() {
        if (uuidCache != null) {
            return uuidCache;
        }
        StringBuilder id = new StringBuilder();
        try {
            String v14DeviceId = LogFileManager.getInstance().readLogFile("deviceId.txt");
            if (!TextUtils.isEmpty(v14DeviceId)) {
                id.append(v14DeviceId);
            } else {
                String uuidStr = UUID.randomUUID().toString();
                if (!TextUtils.isEmpty(uuidStr)) {
                    String replaceStr = uuidStr.replaceAll("-", "");
                    id.append(replaceStr);
                    CommonUtils.log("uuid---", "uuid--" + replaceStr);
                }
                uuidCache = id.toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogFileManager.getInstance().writeLogFile(
                                "deviceId.txt", uuidCache, false);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
        return id.toString();
    }

    /***
     * Looks for a setuid su binary in the PATH directories
     */
    public static boolean isRoot() {
        // Builds one "ls -l <dir>/su" per PATH entry and runs them all in /system/bin/sh. The
        // output lines are joined without separators. The result is true only if they contain a
        // root-owned listing with setuid and setgid bits in exactly this column spacing.
        boolean isRoot = false;
        String path = System.getenv("PATH");
        ArrayList<String> command = new ArrayList<String>();
        String[] dirs = path.split(":");
        for (int i = 0; i < dirs.length; i++) {
            command.add("ls -l " + dirs[i] + "/su");
        }
        ArrayList<String> values = runShellCommands("/system/bin/sh", command);
        String ret = "";
        for (int j = 0; j < values.size(); j++) {
            ret += values.get(j);
        }
        if (ret.contains("-rwsr-sr-x root     root")) {
            isRoot = true;
        }
        CommonUtils.log("isRoot = ", isRoot + "");
        return isRoot;
    }

    /**
     * Sim IMSI of the given slot, read via reflection
     *
     * @param slotId
     * @return
     */
    public static String getSubscriberIdBySlot(int slotId) {
        // Slot 1 asks for service "iphonesubinfo2" and falls back to "iphonesubinfo1"; any other
        // slot number uses "iphonesubinfo". The binder is turned into an IPhoneSubInfo through
        // Stub.asInterface, and getSubscriberId is then invoked on it. A missing service or any
        // failed reflective step gives null.
        String serviceName = "iphonesubinfo";
        if (slotId == 1) {
            serviceName += 2;
        }
        String imsi = null;
        try {
            Class<?> telephonyClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = telephonyClass.getDeclaredMethod("getService", String.class);
            getServiceMethod.setAccessible(true);
            Object iPhoneSubInfoObj = getServiceMethod.invoke(null, serviceName);
            if (iPhoneSubInfoObj == null && slotId == 1) {
                iPhoneSubInfoObj = getServiceMethod.invoke(null, "iphonesubinfo1");
            }
            if (iPhoneSubInfoObj == null) {
                return null;
            }
            Class<?> iPhoneSubInfoClass = Class
                    .forName("com.android.internal.telephony.IPhoneSubInfo$Stub");
            Method interfaceAsMethod = iPhoneSubInfoClass.getDeclaredMethod("asInterface",
                    IBinder.class);
            interfaceAsMethod.setAccessible(true);
            Object objIPhoneSubInfo = interfaceAsMethod.invoke(null, iPhoneSubInfoObj);
            Method getSubscriberIdMethod = objIPhoneSubInfo.getClass().getMethod(
                    "getSubscriberId");
            imsi = (String) getSubscriberIdMethod.invoke(objIPhoneSubInfo);
        } catch (Exception e) {
        }
        return imsi;
    }

    /**
     * Whether the Sim IMSI of the given slot contains 46000, 46002 or 46007
     *
     * @param slotId
     * @return
     */
    public static boolean isPrimaryOperatorSlot(int slotId) {
        String imsi = getSubscriberIdBySlot(slotId);
        // contains matches these codes anywhere in the IMSI, not only at its start. An empty or
        // null IMSI gives false.
        if (!TextUtils.isEmpty(imsi)
                && (imsi.contains("46000") || imsi.contains("46002") || imsi.contains("46007"))) {
            return true;
        } else {
            return false;
        }
    }
}
