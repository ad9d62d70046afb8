/*
 * Stores string values in preference stores, with both the key and the value DES-encrypted and
 * hex-encoded under DesCrypto's default key. An internal store bound to a Context and an external
 * store are created lazily and cached in static fields until release clears them. The external
 * read and write variants check whether the storage card is mounted and fall back to the internal
 * store when it is not. getData and the cached-user and SMS-limit readers go through that external
 * path, and the two readers parse the result as XML.
 */
package cn.cmgame.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import cn.cmgame.billing.util.Const;

import java.io.UnsupportedEncodingException;

public class DataStore {

    public static final String TAG ="DataStore";

    /**
     * 内部存储的preference
     */
    private static Preferences internalPrefs;

    /**
     * 外部存储的preference
     */
    private static Preferences externalPrefs;

    /**
     * 获取缓存的用户信息
     *
     * @param context
     * @return
     */
    public static XmlNode getLocalUser(Context context) {
        XmlNode xmlNode = null;
        try {
            String data = getData(context,
                    Const.PI + "_LOCAL_USER");
            // Missing or empty data leaves the result null, and parse errors are printed and also
            // give null.
            if (!TextUtils.isEmpty(data))
                xmlNode = XmlDom.parseXml(data);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlNode;
    }

    /**
     * 获取本地短信上限缓存
     *
     * @param context
     * @return
     */
    public static XmlNode getLocalSmsLimit(Context context) {
        XmlNode xmlNode = null;
        try {
            String data = getData(context,
                    Const.PI + "_LOCAL_SMS_LIMIT");
            if (!TextUtils.isEmpty(data))
                xmlNode = XmlDom.parseXml(data);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlNode;
    }

    /**
     * 读取内部存储
     *
     * @param context
     * @param k
     * @return
     */
    @SuppressWarnings("null")
    public static String readInternalData(Context context, String k, boolean isoutdata) {
        Utils.log(TAG, "getInternalData=" + context + ", k=" + k);
        // A missing context or key gives an empty string, unlike a caught exception further down,
        // which gives null.
        if (context == null || TextUtils.isEmpty(k))
            return "";

        Preferences.Reader reader = null;
        // With isoutdata a new Preferences is opened for this call instead of the cached internal
        // one.
        if(isoutdata){
            Preferences pre = new Preferences(context);
            reader = pre.openReader();
        }
        else
        {
            reader = getInternalPrefs(context).openReader();
        }


        try {
            // Entries are looked up by the encrypted form of the key; DES ECB with the default key
            // maps the same plain key to the same stored key every time, which is what lets a
            // later read find a value written earlier.
            String key = DesCrypto.encryptWithDefaultKey(k
                    .getBytes(Config.CHARSET));
            String encoding_value = reader.getString(key, null);
            Utils.log(TAG, "getInternalData="+context+",key|result=" + key
                    + "|" + encoding_value);
            String value = "";

            // A key that was never stored yields an empty string here, not null.
            if (!TextUtils.isEmpty(encoding_value)) {
                byte[] bt_de_value = DesCrypto.hexToBytes(encoding_value);
                value = DesCrypto.decryptWithDefaultKey(bt_de_value);
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // complete runs on every exit path, including the return inside the try.
            reader.complete();
        }

        // Reached only when an exception was caught above.
        return null;
    }

    /**
     * 读取外部存储，如果无存储卡时，取内部存储
     *
     * @param context
     * @param k
     * @return
     */
    public static String readExternalData(Context context, String k,boolean isoutdata) {
        Utils.log(TAG, "getExternalData.k=" + k);
        // Without a mounted card the whole call is served by the internal store.
        if (!Utils.isSdCardMounted()) {
            return readInternalData(context, k,isoutdata);
        }

        Preferences.Reader reader = null;
        if(isoutdata){
            Preferences pre = new Preferences();
            reader = pre.openReader();
        }
        else
        {
            reader = getExternalPrefs().openReader();
        }
        try {

            String key = DesCrypto.encryptWithDefaultKey(k.getBytes(Config.CHARSET));
            String value = reader.getString(key, null);
            Utils.log(TAG, "getExternalData.key=" + k + ", result=" + value);

            // Unlike readInternalData, a missing value ends in a null return here.
            if (!TextUtils.isEmpty(value)) {
                byte[] bt_de_value = DesCrypto.hexToBytes(value);
                return DesCrypto.decryptWithDefaultKey(bt_de_value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.complete();
        }

        return null;
    }

    /**
     * 获取外部存储的Preference
     *
     * @return
     */
    public static Preferences getExternalPrefs() {
        // Created once and shared by all callers until release.
        if (externalPrefs == null) {
            externalPrefs = new Preferences();
        }
        Utils.log(TAG, "getExternalPrefs.store=" + externalPrefs);
        return externalPrefs;
    }

    /**
     * 获取内部存储的Preference
     *
     * @param context
     * @return
     */
    public static Preferences getInternalPrefs(Context context) {
        if (internalPrefs == null) {
            internalPrefs = new Preferences(context);
        }
        Utils.log(TAG, "getInternalPrefs=" + context + ", store="
                + internalPrefs);
        return internalPrefs;
    }

    /**
     * 保存数据到内部存储
     *
     * @param k
     * @param v
     */
    public static void setInternalData(Context context, String k, String v) {
        try {
            Utils.log(TAG,"setInternalData.context="+context+",k|v="+k+"|"+v);
            // Empty keys or values are not written, so storing an empty string does not clear an
            // entry; removeInternalData does that.
            if (context != null && !TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                String key = DesCrypto.encryptWithDefaultKey(k.getBytes(Config.CHARSET));
                String value = DesCrypto.encryptWithDefaultKey(v.getBytes(Config.CHARSET));
                Utils.log(TAG,"setInternalData.context="+context+",key|value="+key+"|"+value);
                Preferences.Editor edr = getInternalPrefs(context).openEditor();
                edr.putString(key, value);
                edr.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从内部存储取数据
     *
     * @param context
     * @param k
     * @return
     */
    public static String getInternalData(Context context, String k) {
        return readInternalData(context, k,false);
    }

    /**
     * 保存数据到外部存储，如果存储卡不可用，则存储在内部
     *
     * @param context
     * @param k
     * @param v
     */
    public static void setExternalData(Context context, String k, String v) {
        Utils.log(TAG,"setExternalData.k|v="+k+"|"+v);
        // The empty check comes before the mount check, so the internal fallback only ever
        // receives non-empty input.
        if (TextUtils.isEmpty(k) || TextUtils.isEmpty(v))
            return;
        if (!Utils.isSdCardMounted()) {
            setInternalData(context,
                    k, v);
            return;
        }
        try {
            Preferences.Editor edr = getExternalPrefs().openEditor();

            String key = DesCrypto.encryptWithDefaultKey(k.getBytes(Config.CHARSET));
            String value = DesCrypto.encryptWithDefaultKey(v.getBytes(Config.CHARSET));
            Utils.log(TAG, "setExternalData.key|value=" + key + "|" + value);
            edr.putString(key, value);
            edr.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除内部存储数据
     *
     * @param context
     * @param k
     */
    public static void removeInternalData(Context context, String k) {
        if (context == null || TextUtils.isEmpty(k))
            return;
        Preferences.Editor edr = getInternalPrefs(context).openEditor();
        try {
            String key = DesCrypto.encryptWithDefaultKey(k.getBytes(Config.CHARSET));
            Utils.log(TAG, "removeInternalData.key=" + key);
            edr.remove(key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // commit runs even when encrypting the key failed, in which case nothing was removed.
            edr.commit();
        }
    }

    /**
     * 从外部存储取数据，如果存储卡不可用则读取内部存储
     *
     * @param context
     * @param k
     * @return
     */
    public static String getExternalData(Context context, String k) {
        return readExternalData(context, k,false);
    }

    /**
     * 删除外部存储的数据，外部存储不可用时删除内部存储的数据
     *
     * @param context
     * @param k
     */
    public static void removeExternalData(Context context, String k) {
        Utils.log(TAG, "removeExternalData.k=" + k);
        if (!Utils.isExternalStorageMounted()) {
            removeInternalData(context, k);
            return;
        }
        Preferences.Editor edr = getExternalPrefs().openEditor();
        try {
            String key = DesCrypto.encryptWithDefaultKey(k.getBytes(Config.CHARSET));
            Utils.log(TAG, "removeExternalData.key=" + key);
            edr.remove(key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            edr.commit();
        }
    }

    /**
     * 从外部存储读取数据
     *
     * @param context
     * @param k
     * @return
     */
    public static String getData(Context context, String k) {
        // Goes through the external path, so it falls back to the internal store when no card is
        // mounted.
        return getExternalData(context, k);
    }

    /**
     * 释放preference
     */
    public static void release() {
        // The next access builds fresh stores, the internal one bound to the Context passed at
        // that time.
        internalPrefs = null;
        externalPrefs = null;
    }

}
