/*
 * Builds billing request strings and sends billing-related HTTP requests. The build methods read
 * ids from BillingManager's game info and charge config and pad each field to a fixed width with
 * padOrTrim, padLeft or fitToLength. They then either join the fields into a query string, or pack
 * the numeric part through compress64 or compress69 behind a two-digit prefix; each build method
 * returns null when the manager, game info or charge config is missing. The send methods wrap each
 * call in an anonymous ListenerBillingProvider or BitmapRequest, hand the outcome to the caller's
 * callback where one exists, and report elapsed time and a result code to StatisticsReporter.
 * Security endpoints share the static baseUrl, filled lazily, while the rule refreshers work off
 * the calling thread and cache replies in DataStore under IMSI-suffixed keys, at most once per day
 * key.
 */
package cn.cmgame.billing.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.cmgame.billing.api.SoIR;
import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.StatisticsReporter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.StringCallback;
import cn.cmgame.sdk.request.BitmapRequest;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlDom;
import cn.cmgame.sdk.util.XmlNode;

import org.apache.http.Header;

/**
 * Only static members are used; the constructor is empty and the static baseUrl is the sole
 * mutable state.
 */
public class ChargeRequests {
   public static final String PROTOCOL_NUM_KEY = "ProtocolNum";
   /**
    * These values match the literal two-digit prefixes the builders write: "02" for
    * buildCompressedOrder and buildSubscribeUrl, "03" for buildOrderRequest and buildQueryUrl, and
    * "04" for buildCompressedDeposit and buildPlainUrl. The builders use the literals, so changing
    * these constants alone changes no output.
    */
   private static final String PROTOCOL_TYPE_02 = "02";
   private static final String PROTOCOL_TYPE_03 = "03";
   private static final String PROTOCOL_CODE_02 = "02";
   private static final String PROTOCOL_CODE_03 = "03";
   private static final String PROTOCOL_CODE_04 = "04";
   private static final String PROTOCOL_CODE_04_ALT = "04";
   /**
    * This is the same segment getSecurityBaseUrl searches for, though that method uses its own
    * literal.
    */
   public static final String PORTAL_PATH = "portalone";
   public static final String PADDING_MASK = "@@00000000";
   public static final String ZERO = "0";
   public static final String HTTP = "1";
   public static final String FEE_TYPE_KEY = "feeType";
   public static final String CHARGE_POLICY_KEY = "chargepolicy";
   public static final String SDK_VERSION_KEY = "SDKVersion";
   public static final String CP_ID_KEY = "cpid";
   public static final String CID_KEY = "cid";
   public static final String CHID_KEY = "chid";
   public static final String PAK_ID_KEY = "pakId";
   public static final String CHARGE_ID_KEY = "chargeid";
   public static final String CP_PARAM_KEY = "cpparam";
   public static final String DEVICE_ID_KEY = "dId";
   public static final String APK_STATUS_KEY = "apkstatus";
   public static final String MS_KEY = "ms";
   public static final String VCODE_KEY = "vcode";
   public static final String SESSION_ID_KEY = "sessionId";
   public static final String SBF_KEY = "sbf";
   public static final String PACKER_KEY = "packer";
   public static final String SDK_SESSION_ID_KEY = "SDKSessionID";
   public static final String IMSI_KEY = "IMSI";
   public static final String CHARGE_POLICY_ALT_KEY = "chargepolicy";
   public static final String DEPOSITS_KEY = "deposits";
   public static final String CHARGE_ID_ALT_KEY = "chargeid";
   /**
    * This is the same value reportUsageTimes compares the response status against; that method
    * uses its own literal, not this field.
    */
   protected static final String SUCCESS_CODE = "200000";
   /**
    * Holds the security endpoint prefix ending in "portalone/". The first security call that finds
    * it empty sets it from getSecurityBaseUrl, and the anonymous requests' getUrl reads it. While
    * the lookup yields null it stays empty, and the next call tries again.
    */
   private static String baseUrl;
   /**
    * Index 1 ("1") is the fallback charge policy used by getPackageSubscribePolicy.
    */
   public static final String[] SUBSCRIBE_POLICIES = new String[]{"0", "1", "2", "3", "4", "5", "6"};
   /**
    * Entry i holds i + 1 zeros, so lookups with length - 1 or missing - 1 cover widths 1 to 16.
    * padOrTrim, padLeft and fitToLength use it both as filler and as the all-zero default.
    */
   public static String[] ZERO_PADDINGS = new String[]{"0", "00", "000", "0000", "00000", "000000", "0000000", "00000000", "000000000", "0000000000", "00000000000", "000000000000", "0000000000000", "00000000000000", "000000000000000", "0000000000000000"};

   public ChargeRequests() {
   }

   /**
    * Picks the feeType code. An empty chargeId gives "27"; otherwise a charge config gameType of
    * "2" gives "24", and any other gameType, null included, gives "28". Callers check
    * getChargeConfig for null before calling, because it is dereferenced here directly.
    */
   private static String gameTypeCode(String chargeId) {
      String gameType = BillingManager.getInstance().getChargeConfig().get("gameType");
      return !TextUtils.isEmpty(chargeId)?("2".equals(gameType)?"24":"28"):"27";
   }

   /**
    * Builds the packed order string that starts with "02". feeType, chargePolicy, "20018", cid,
    * chid, the configured package id, the charge id and the IMSI form one digit run packed by
    * compress64. The cp parameter, device id, extra code, two packer-dependent slots and the
    * SoIR.a value are then appended after it.
    */
   public static String buildCompressedOrder(Context context, String chargePolicy, String chargeId, String extraCode, String cpParam) {
      String result;
      // The guard keeps every later BillingManager lookup from dereferencing null; without it the
      // method returns null.
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null && BillingManager.getInstance().getChargeConfig() != null) {
         String feeType = gameTypeCode(chargeId);
         // These ids are padded on the left with '@' (zeroPad false). An '@' makes the digit run
         // non-numeric, so compress64 then returns null.
         String cid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-cid"), 12, false);
         String chid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-chid"), 8, false);
         String pkgId = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tv-pkgid"), 12, false);
         String paddedChargeId = padOrTrim(chargeId, 12, false);
         String paddedCpParam = padOrTrim(cpParam, 16, false);
         // The device id is the only field here padded with '0', to nine characters.
         String deviceId = padOrTrim(BillingManager.getDeviceId(true), 9, true);
         String paddedExtra = padOrTrim(extraCode, 10, false);
         String packer = BillingManager.getInstance().getChargeConfig().get("packer");
         String apkStatus = SoIR.a(context, cid);
         // A 15-character IMSI keeps its last 12 characters; any other length, or an empty IMSI,
         // becomes twelve zeros.
         String imsi = fitToLength(Const.IMSI, 12);
         String sdkSessionId = Const.SDK_SESSION_ID;
         // Digit count: 2 + chargePolicy + 5 + 12 + 8 + 12 + 12 + 12, which is 64 when
         // chargePolicy has one character, as compress64 expects.
         String plain = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}{7}", new String[]{feeType, chargePolicy, "20018", cid, chid, pkgId, paddedChargeId, imsi});
         Utils.log("GameSDK", "加密前：" + plain);
         String compressed = compress64(plain);
         // Both branches produce eight parts with "02" first and the SoIR.a value last. With
         // packer set, the packer and a fixed string fill the two middle slots; without it, "0"
         // and the SDK session id do.
         if(!TextUtils.isEmpty(packer)) {
            result = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}{7}", new String[]{"02", compressed, paddedCpParam, deviceId, paddedExtra, packer, "Jmp9Ys8aCEDs", apkStatus});
         } else {
            result = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}{7}", new String[]{"02", compressed, paddedCpParam, deviceId, paddedExtra, "0", sdkSessionId, apkStatus});
         }

         Utils.log("GameSDK", result);
      } else {
         result = null;
      }

      return result;
   }

   // Splits the digit string into four numbers (18, 18, 18 and the rest) and encodes each one with a fixed width.
   private static String compress64(String digits) {
      String result = null;
      // With the expected 64 digits, the loop takes indices 0-17, 18-35, 36-53 and 54-63, so the
      // last part has 10 digits. Each 18-digit chunk fits a long, whose maximum has 19 digits.
      if(!TextUtils.isEmpty(digits) || digits.length() == 64) {
         StringBuffer buffer = new StringBuffer();

         try {
            Long[] parts = new Long[4];
            int end = 0;
            int index = 0;

            // The loop runs exactly four times. result is assigned only after the fourth part, so
            // a failure on any part leaves it null.
            while(true) {
               if(index >= 4) {
                  result = buffer.toString();
                  break;
               }

               boolean notLast;
               if(index + 1 != 4) {
                  notLast = true;
               } else {
                  notLast = false;
               }

               // end advances by 18 for the first three parts and jumps to the full length for the
               // last. A longer input therefore puts all its extra digits into the last part.
               if(notLast) {
                  end += 18;
               } else {
                  end = digits.length();
               }

               // Long.valueOf throws on any non-digit such as '@' padding, on an empty chunk, or
               // on a value above the long range; the catch below then returns the still-null
               // result.
               parts[index] = Long.valueOf(digits.substring(index * 18, end));
               if(index + 1 == 4) {
                  // The last part is encoded with width 6 and the first three with width 11.
                  buffer.append(Utils.encodeBase62(parts[index].longValue(), 6));
               } else {
                  buffer.append(Utils.encodeBase62(parts[index].longValue(), 11));
               }

               ++index;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return result;
         }
      }

      return result;
   }

   // Same as compress64, with a wider last part.
   private static String compress69(String digits) {
      String result = null;
      // buildCompressedDeposit supplies 69 digits, so the last chunk spans indices 54-68 and holds
      // 15 digits. That chunk is given width 9 here instead of the 6 used by compress64.
      if(!TextUtils.isEmpty(digits) || digits.length() == 69) {
         Utils.log("GameSDK", "num69Compress()");
         StringBuffer buffer = new StringBuffer();

         try {
            Long[] parts = new Long[4];
            int end = 0;
            int index = 0;

            while(true) {
               if(index >= 4) {
                  result = buffer.toString();
                  break;
               }

               boolean notLast;
               if(index + 1 != 4) {
                  notLast = true;
               } else {
                  notLast = false;
               }

               if(notLast) {
                  end += 18;
               } else {
                  end = digits.length();
               }

               // The failure rule matches compress64: a non-digit or out-of-range chunk throws,
               // the catch prints the exception, and null is returned.
               parts[index] = Long.valueOf(digits.substring(index * 18, end));
               if(index + 1 == 4) {
                  buffer.append(Utils.encodeBase62(parts[index].longValue(), 9));
               } else {
                  buffer.append(Utils.encodeBase62(parts[index].longValue(), 11));
               }

               ++index;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return result;
         }
      }

      return result;
   }

   /**
    * Builds the unpacked query string with ProtocolNum "04" and feeType "40". Unlike the packed
    * builders, deposits and chargeId go in as given, without padding, and phone is always sent as
    * ms. The optional fields follow in a fixed order: vcode and sessionId only when non-empty,
    * packer always (falling back to "0"), SDKSessionID when set, and IMSI.
    */
   public static String buildPlainUrl(Context context, String chargePolicy, String deposits, String verifyCode, String chargeId, String phone, String sessionId) {
      String result = null;
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null && BillingManager.getInstance().getChargeConfig() != null) {
         // The ids use the same widths as the packed forms, so an id padded with '@' travels in
         // the query string as is.
         String cid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-cid"), 12, false);
         String chid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-chid"), 8, false);
         String pkgId = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tv-pkgid"), 12, false);
         String apkStatus = SoIR.a(context, cid);
         String packer = BillingManager.getInstance().getChargeConfig().get("packer");
         String deviceId = padOrTrim(BillingManager.getDeviceId(true), 9, true);
         String imsi = fitToLength(Const.IMSI, 12);
         String sdkSessionId = Const.SDK_SESSION_ID;
         String url = Utils.formatPlaceholders("ProtocolNum={0}&feeType={1}&deposits={2}&SDKVersion={3}&ms={4}&cid={5}&chargeid={6}&chid={7}&pakId={8}&dId={9}&chargepolicy={10}&apkstatus={11}", new String[]{"04", "40", deposits, "20018", phone, cid, chargeId, chid, pkgId, deviceId, chargePolicy, apkStatus});
         if(!TextUtils.isEmpty(verifyCode)) {
            url = new StringBuilder(String.valueOf(url)).append("&vcode=").append(verifyCode).toString();
         }

         if(!TextUtils.isEmpty(sessionId)) {
            url = new StringBuilder(String.valueOf(url)).append("&sessionId=").append(sessionId).toString();
         }

         if(!TextUtils.isEmpty(packer)) {
            url = new StringBuilder(String.valueOf(url)).append("&packer=").append(packer).toString();
         } else {
            url = new StringBuilder(String.valueOf(url)).append("&packer=0").toString();
         }

         if(!TextUtils.isEmpty(sdkSessionId)) {
            url = new StringBuilder(String.valueOf(url)).append("&SDKSessionID=").append(sdkSessionId).toString();
         }

         // fitToLength never returns an empty string, so IMSI is always appended, as twelve zeros
         // when the stored IMSI is not 15 characters long.
         if(!TextUtils.isEmpty(imsi)) {
            url = new StringBuilder(String.valueOf(url)).append("&IMSI=").append(imsi).toString();
         }

         Utils.log("GameSDK", url);
         result = url;
      }

      return result;
   }

   // Drops the first three characters of a value that is three longer than the target, else returns zeros.
   public static String fitToLength(String value, int length) {
      // Example: a 15-character value with length 12 keeps characters 3 to 14, while a 12- or
      // 14-character value returns "000000000000". length must be between 1 and 16 for the table
      // lookup.
      String result;
      if(TextUtils.isEmpty(value)) {
         result = ZERO_PADDINGS[length - 1];
      } else if(value.length() - length == 3) {
         result = value.substring(3, value.length());
      } else {
         result = ZERO_PADDINGS[length - 1];
      }

      return result;
   }

   // Left-pads with '0' or '@' to the given length, or cuts an overlong value.
   public static String padOrTrim(String value, int length, boolean zeroPad) {
      // length must be between 1 and 16 for the default lookup, and the count of missing
      // characters must be too.
      String result;
      if(TextUtils.isEmpty(value)) {
         result = ZERO_PADDINGS[length - 1];
      } else {
         // Example: value "123" with length 8 misses 5 characters, giving "00000123" with zeroPad
         // or "@@@@@123" without it.
         int missing = length - value.length();
         if(missing < 0) {
            result = value.substring(0, length - 1);
         } else if(missing > 0) {
            if(zeroPad) {
               result = new StringBuilder(String.valueOf(ZERO_PADDINGS[missing - 1])).append(value).toString();
            } else {
               // The '@' filler comes from the zero string by replacing each '0', so it has the
               // same count.
               result = new StringBuilder(String.valueOf(ZERO_PADDINGS[missing - 1].replace("0", "@"))).append(value).toString();
            }
         } else {
            result = value;
         }
      }

      return result;
   }

   /**
    * Always pads with '0', and returns the value unchanged when it already has the given length.
    * Example: "100" with length 5 becomes "00100". Precondition: value is non-null and no longer
    * than length, because missing - 1 indexes ZERO_PADDINGS.
    */
   public static String padLeft(String value, int length) {
      int missing = length - value.length();
      return missing != 0 ? new StringBuilder(String.valueOf(ZERO_PADDINGS[missing - 1])).append(value).toString() : value;
   }

   /**
    * Builds the packed order that starts with "03". The digit run starts with "80" and carries the
    * packageId argument instead of the configured package id, and compress64 packs it. Nine parts
    * follow, with the sbf character placed after the extra code. Unlike buildCompressedOrder, the
    * SDK session id stays in both branches, and only the packer slot switches to "0".
    */
   public static String buildOrderRequest(Context context, String chargePolicy, String chargeId, String packageId, String sbf, String extraCode, String cpParam) {
      String result;
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null && BillingManager.getInstance().getChargeConfig() != null) {
         String cid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-cid"), 12, false);
         String chid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-chid"), 8, false);
         String paddedPackageId = padOrTrim(packageId, 12, false);
         String paddedChargeId = padOrTrim(chargeId, 12, false);
         String paddedCpParam = padOrTrim(cpParam, 16, false);
         String deviceId = padOrTrim(BillingManager.getDeviceId(true), 9, true);
         String paddedExtra = padOrTrim(extraCode, 10, false);
         // An empty sbf becomes "0", and a one-character sbf is kept as it is.
         String paddedSbf = padOrTrim(sbf, 1, true);
         String apkStatus = SoIR.a(context, cid);
         String imsi = fitToLength(Const.IMSI, 12);
         String sdkSessionId = Const.SDK_SESSION_ID;
         // The digit run is 2 + chargePolicy + 5 + 12 + 8 + 12 + 12 + 12 long, which is 64 with a
         // one-character policy, the length compress64 splits.
         String plain = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}{7}", new String[]{"80", chargePolicy, "20018", cid, chid, paddedPackageId, paddedChargeId, imsi});
         Utils.log("GameSDK", "订购加密前：" + plain);
         String compressed = compress64(plain);
         String packer = BillingManager.getInstance().getChargeConfig().get("packer");
         if(!TextUtils.isEmpty(packer)) {
            result = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}{7}{8}", new String[]{"03", compressed, paddedCpParam, deviceId, paddedExtra, paddedSbf, packer, sdkSessionId, apkStatus});
         } else {
            result = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}{7}{8}", new String[]{"03", compressed, paddedCpParam, deviceId, paddedExtra, paddedSbf, "0", sdkSessionId, apkStatus});
         }

         Utils.log("GameSDK", result);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Unpacked counterpart of buildCompressedOrder with ProtocolNum "02". It sends the same feeType
    * from gameTypeCode plus the cp id padded to six characters. It pads cpParam with '0' rather
    * than the '@' used in the packed form. ms, vcode and sessionId are appended only when
    * non-empty, and packer, SDKSessionID and IMSI follow the same rules as buildPlainUrl.
    */
   public static String buildSubscribeUrl(Context context, String chargePolicy, String phone, String verifyCode, String chargeId, String sessionId, String cpParam) {
      String result = null;
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null && BillingManager.getInstance().getChargeConfig() != null) {
         String feeType = gameTypeCode(chargeId);
         String cpId = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-cpid"), 6, false);
         String cid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-cid"), 12, false);
         String chid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-chid"), 8, false);
         String pkgId = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tv-pkgid"), 12, false);
         String paddedChargeId = padOrTrim(chargeId, 12, false);
         // zeroPad is true here, so a short cp parameter is filled with zeros rather than '@'.
         String paddedCpParam = padOrTrim(cpParam, 16, true);
         String deviceId = padOrTrim(BillingManager.getDeviceId(true), 9, true);
         String apkStatus = SoIR.a(context, cid);
         String packer = BillingManager.getInstance().getChargeConfig().get("packer");
         String imsi = fitToLength(Const.IMSI, 12);
         String sdkSessionId = Const.SDK_SESSION_ID;
         String url = Utils.formatPlaceholders("ProtocolNum={0}&feeType={1}&chargepolicy={2}&SDKVersion={3}&cpid={4}&cid={5}&chid={6}&pakId={7}&chargeid={8}&cpparam={9}&dId={10}&apkstatus={11}", new String[]{"02", feeType, chargePolicy, "20018", cpId, cid, chid, pkgId, paddedChargeId, paddedCpParam, deviceId, apkStatus});
         if(!TextUtils.isEmpty(phone)) {
            url = new StringBuilder(String.valueOf(url)).append("&ms=").append(phone).toString();
         }

         if(!TextUtils.isEmpty(verifyCode)) {
            url = new StringBuilder(String.valueOf(url)).append("&vcode=").append(verifyCode).toString();
         }

         if(!TextUtils.isEmpty(sessionId)) {
            url = new StringBuilder(String.valueOf(url)).append("&sessionId=").append(sessionId).toString();
         }

         if(!TextUtils.isEmpty(packer)) {
            url = new StringBuilder(String.valueOf(url)).append("&packer=").append(packer).toString();
         } else {
            url = new StringBuilder(String.valueOf(url)).append("&packer=0").toString();
         }

         if(!TextUtils.isEmpty(sdkSessionId)) {
            url = new StringBuilder(String.valueOf(url)).append("&SDKSessionID=").append(sdkSessionId).toString();
         }

         if(!TextUtils.isEmpty(imsi)) {
            url = new StringBuilder(String.valueOf(url)).append("&IMSI=").append(imsi).toString();
         }

         Utils.log("GameSDK", url);
         result = url;
      }

      return result;
   }

   /**
    * Unpacked counterpart of buildOrderRequest with ProtocolNum "03" and feeType "80". It also
    * sends the one-character sbf, and takes the policy from the charge config when chargePolicy is
    * empty.
    */
   public static String buildQueryUrl(Context context, String chargePolicy, String phone, String verifyCode, String chargeId, String packageId, String sbf, String sessionId, String cpParam) {
      String result = null;
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null && BillingManager.getInstance().getChargeConfig() != null) {
         // Example: an empty chargePolicy with no package_subscribe_policy text in the charge
         // config sends chargepolicy=1.
         String policy = TextUtils.isEmpty(chargePolicy) ? getPackageSubscribePolicy() : chargePolicy;
         String cpId = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-cpid"), 6, false);
         String cid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-cid"), 12, false);
         String chid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-chid"), 8, false);
         String paddedPackageId = padOrTrim(packageId, 12, false);
         String paddedChargeId = padOrTrim(chargeId, 12, false);
         String paddedCpParam = padOrTrim(cpParam, 16, true);
         String deviceId = padOrTrim(BillingManager.getDeviceId(true), 9, true);
         String paddedSbf = padOrTrim(sbf, 1, true);
         String apkStatus = SoIR.a(context, cid);
         String packer = BillingManager.getInstance().getChargeConfig().get("packer");
         String imsi = fitToLength(Const.IMSI, 12);
         String sdkSessionId = Const.SDK_SESSION_ID;
         String url = Utils.formatPlaceholders("ProtocolNum={0}&feeType={1}&chargepolicy={2}&SDKVersion={3}&cpid={4}&cid={5}&chid={6}&pakId={7}&chargeid={8}&cpparam={9}&dId={10}&sbf={11}&apkstatus={12}", new String[]{"03", "80", policy, "20018", cpId, cid, chid, paddedPackageId, paddedChargeId, paddedCpParam, deviceId, paddedSbf, apkStatus});
         if(!TextUtils.isEmpty(phone)) {
            url = new StringBuilder(String.valueOf(url)).append("&ms=").append(phone).toString();
         }

         if(!TextUtils.isEmpty(verifyCode)) {
            url = new StringBuilder(String.valueOf(url)).append("&vcode=").append(verifyCode).toString();
         }

         if(!TextUtils.isEmpty(sessionId)) {
            url = new StringBuilder(String.valueOf(url)).append("&sessionId=").append(sessionId).toString();
         }

         if(!TextUtils.isEmpty(packer)) {
            url = new StringBuilder(String.valueOf(url)).append("&packer=").append(packer).toString();
         } else {
            url = new StringBuilder(String.valueOf(url)).append("&packer=0").toString();
         }

         if(!TextUtils.isEmpty(sdkSessionId)) {
            url = new StringBuilder(String.valueOf(url)).append("&SDKSessionID=").append(sdkSessionId).toString();
         }

         if(!TextUtils.isEmpty(imsi)) {
            url = new StringBuilder(String.valueOf(url)).append("&IMSI=").append(imsi).toString();
         }

         Utils.log("GameSDK", url);
         result = url;
      }

      return result;
   }

   /**
    * Builds the packed deposit string that starts with "04". "40", chargePolicy, deposits
    * zero-padded to five, "20018", cid, chid, the package id, the charge id and the IMSI form the
    * digit run for compress69. The device id, extra code, packer or "0", SDK session id and SoIR.a
    * value follow, and there is no cp parameter slot.
    */
   public static String buildCompressedDeposit(Context context, String chargePolicy, String deposits, String chargeId, String extraCode) {
      String result;
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null && BillingManager.getInstance().getChargeConfig() != null) {
         // deposits must be non-null and at most five characters long for padLeft; "500" becomes
         // "00500". With a one-character policy the run is 2 + 1 + 5 + 5 + 12 + 8 + 12 + 12 + 12 =
         // 69 digits.
         String paddedDeposits = padLeft(deposits, 5);
         String cid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-cid"), 12, false);
         String chid = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tb-chid"), 8, false);
         String pkgId = padOrTrim(BillingManager.getInstance().getGameInfo().get("usr-tv-pkgid"), 12, false);
         String paddedChargeId = padOrTrim(chargeId, 12, false);
         String imsi = fitToLength(Const.IMSI, 12);
         String deviceId = padOrTrim(BillingManager.getDeviceId(true), 9, true);
         String paddedExtra = padOrTrim(extraCode, 10, false);
         String packer = BillingManager.getInstance().getChargeConfig().get("packer");
         String sdkSessionId = Const.SDK_SESSION_ID;
         String apkStatus = SoIR.a(context, cid);
         String plain = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}{7}{8}", new String[]{"40", chargePolicy, paddedDeposits, "20018", cid, chid, pkgId, paddedChargeId, imsi});
         Utils.log("GameSDK", "compressFromat:" + plain);
         String compressed = compress69(plain);
         Utils.log("GameSDK", "compressData:" + compressed);
         if(!TextUtils.isEmpty(packer)) {
            result = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}", new String[]{"04", compressed, deviceId, paddedExtra, packer, sdkSessionId, apkStatus});
         } else {
            result = Utils.formatPlaceholders("{0}{1}{2}{3}{4}{5}{6}", new String[]{"04", compressed, deviceId, paddedExtra, "0", sdkSessionId, apkStatus});
         }

         Utils.log("GameSDK", result);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Reads the package_subscribe_policy node of the charge config, falling back to "1" when the
    * node is missing or its text is empty. The caller has already checked that the charge config
    * exists.
    */
   private static String getPackageSubscribePolicy() {
      XmlNode node = BillingManager.getInstance().getChargeConfig().findNode("package_subscribe_policy");
      String policy;
      if(node != null && !TextUtils.isEmpty(node.getText())) {
         policy = node.getText();
      } else {
         policy = SUBSCRIBE_POLICIES[1];
      }

      return policy;
   }

   // Cuts the configured security URL after "portalone/".
   public static String getSecurityBaseUrl() {
      // Keeps everything before the first "portalone" and appends "portalone/", so "x/portalone/y"
      // becomes "x/portalone/". Returns null when the manager or game info is missing, the URL is
      // empty, or the URL lacks that segment.
      String result = null;
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null) {
         String url = BillingManager.getInstance().getGameInfo().get("usr-buy-security-url");
         if(!TextUtils.isEmpty(url) && url.contains("portalone")) {
            int end = url.indexOf("portalone");
            result = new StringBuilder(String.valueOf(url.substring(0, end))).append("portalone").append("/").toString();
         } else {
            result = null;
         }
      }

      return result;
   }

   /**
    * Posts the prepared string as the single req parameter to baseUrl + "securityCharge". The
    * callback receives the outcome when one is given, and the statistics entry records "0" on
    * success or the error code, timed from startTime.
    */
   public static void sendSecurityCharge(String request, final ResultCallback callback) {
      // baseUrl is looked up only while empty, so the first security call pays for the lookup and
      // later calls reuse it.
      if(TextUtils.isEmpty(baseUrl)) {
         baseUrl = getSecurityBaseUrl();
      }

      final long startTime = System.currentTimeMillis();
      RequestParams params = new RequestParams();
      params.put("req", request);
      (new ListenerBillingProvider(params) {
         @Override
         public void onParsed(Object result) {
            if(callback != null) {
               callback.onResult(result);
            }

            // The report comes after the callback, so an exception thrown by the callback skips
            // it.
            StatisticsReporter.getInstance().report(this.mContext, "securityCharge", startTime, "0");
         }

         @Override
         public void onError(String code, String message) {
            if(callback != null) {
               callback.onError(code, message);
            }

            StatisticsReporter.getInstance().report(this.mContext, "securityCharge", startTime, code);
         }

         @Override
         public String getMethod() {
            return "POST";
         }

         @Override
         public String getUrl() {
            // getUrl reads the static field rather than a captured copy, so it sees the current
            // baseUrl.
            return new StringBuilder(String.valueOf(ChargeRequests.baseUrl)).append("securityCharge").toString();
         }
      }).launch();
   }

   /**
    * Same flow as sendSecurityCharge for the "securityReCharge" endpoint and statistics name.
    * startTime is taken before the baseUrl lookup here, so the reported time includes that lookup.
    */
   public static void sendSecurityRecharge(String request, final ResultCallback callback) {
      final long startTime = System.currentTimeMillis();
      if(TextUtils.isEmpty(baseUrl)) {
         baseUrl = getSecurityBaseUrl();
      }

      RequestParams params = new RequestParams();
      params.put("req", request);
      (new ListenerBillingProvider(params) {
         @Override
         public void onParsed(Object result) {
            if(callback != null) {
               callback.onResult(result);
            }

            StatisticsReporter.getInstance().report(this.mContext, "securityReCharge", startTime, "0");
         }

         @Override
         public void onError(String code, String message) {
            if(callback != null) {
               callback.onError(code, message);
            }

            StatisticsReporter.getInstance().report(this.mContext, "securityReCharge", startTime, code);
         }

         @Override
         public String getMethod() {
            return "POST";
         }

         @Override
         public String getUrl() {
            return new StringBuilder(String.valueOf(ChargeRequests.baseUrl)).append("securityReCharge").toString();
         }
      }).launch();
   }

   /**
    * Same flow as sendSecurityRecharge for the "securitySubscribe" endpoint.
    */
   public static void sendSecuritySubscribe(String request, final ResultCallback callback) {
      final long startTime = System.currentTimeMillis();
      if(TextUtils.isEmpty(baseUrl)) {
         baseUrl = getSecurityBaseUrl();
      }

      RequestParams params = new RequestParams();
      params.put("req", request);
      (new ListenerBillingProvider(params) {
         @Override
         public void onParsed(Object result) {
            if(callback != null) {
               callback.onResult(result);
            }

            StatisticsReporter.getInstance().report(this.mContext, "securitySubscribe", startTime, "0");
         }

         @Override
         public void onError(String code, String message) {
            if(callback != null) {
               callback.onError(code, message);
            }

            StatisticsReporter.getInstance().report(this.mContext, "securitySubscribe", startTime, code);
         }

         @Override
         public String getMethod() {
            return "POST";
         }

         @Override
         public String getUrl() {
            return new StringBuilder(String.valueOf(ChargeRequests.baseUrl)).append("securitySubscribe").toString();
         }
      }).launch();
   }

   /**
    * Sends trd, cif and cpw to baseUrl + "GamePadAuth", adding each one only when it is non-empty.
    * getMethod is not overridden, so the provider's default method applies. callback is invoked
    * directly in both handlers, so it must not be null.
    */
   public static void sendGamePadAuth(String trd, String cif, String cpw, final ResultCallback callback) {
      if(TextUtils.isEmpty(baseUrl)) {
         baseUrl = getSecurityBaseUrl();
      }

      final long startTime = System.currentTimeMillis();
      RequestParams params = new RequestParams();
      if(!TextUtils.isEmpty(trd)) {
         params.put("trd", trd);
      }

      if(!TextUtils.isEmpty(cif)) {
         params.put("cif", cif);
      }

      if(!TextUtils.isEmpty(cpw)) {
         params.put("cpw", cpw);
      }

      (new ListenerBillingProvider(params) {
         @Override
         public void onParsed(Object result) {
            callback.onResult(result);
            StatisticsReporter.getInstance().report(this.mContext, "GamePadAuth", startTime, "0");
         }

         @Override
         public void onError(String code, String message) {
            callback.onError(code, message);
            StatisticsReporter.getInstance().report(this.mContext, "GamePadAuth", startTime, code);
         }

         @Override
         public String getUrl() {
            return new StringBuilder(String.valueOf(ChargeRequests.baseUrl)).append("GamePadAuth").toString();
         }
      }).launch();
   }

   /**
    * Requests a verify code for phone, sending cpId, cid and chid straight from game info without
    * padding, plus chargeId. When the manager or game info is missing, nothing is sent and the
    * callback is never called.
    */
   public static void getVerifyCode(String phone, String chargeId, final ResultCallback callback) {
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null) {
         final long startTime = System.currentTimeMillis();
         if(TextUtils.isEmpty(baseUrl)) {
            baseUrl = getSecurityBaseUrl();
         }

         RequestParams params = new RequestParams();
         params.put("ms", phone);
         params.put("cpId", BillingManager.getInstance().getGameInfo().get("usr-tb-cpid"));
         params.put("cid", BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
         params.put("chid", BillingManager.getInstance().getGameInfo().get("usr-tb-chid"));
         params.put("chargeid", chargeId);
         (new ListenerBillingProvider(params) {
            @Override
            public void onParsed(Object result) {
               if(callback != null) {
                  callback.onResult(result);
               }

               StatisticsReporter.getInstance().report(this.mContext, "GetVerifyCode", startTime, "0");
            }

            @Override
            public void onError(String code, String message) {
               if(callback != null) {
                  callback.onError(code, message);
               }

               StatisticsReporter.getInstance().report(this.mContext, "GetVerifyCode", startTime, code);
            }

            @Override
            public String getUrl() {
               return new StringBuilder(String.valueOf(ChargeRequests.baseUrl)).append("GetVerifyCode").toString();
            }
         }).launch();
      }
   }

   /**
    * Posts req together with the device id as uid and the unpadded game ids. pkgId and type "2"
    * are added only when a packageId is given.
    */
   public static void getThirdPartySession(String request, String chargeId, String packageId, final ChargeRequests.SessionCallback callback) {
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null) {
         final long startTime = System.currentTimeMillis();
         XmlNode gameInfo = BillingManager.getInstance().getGameInfo();
         String uid = BillingManager.getDeviceId(true);
         if(TextUtils.isEmpty(baseUrl)) {
            baseUrl = getSecurityBaseUrl();
         }

         RequestParams params = new RequestParams();
         params.put("req", request);
         params.put("uid", uid);
         params.put("cpId", gameInfo.get("usr-tb-cpid"));
         params.put("cid", gameInfo.get("usr-tb-cid"));
         params.put("chid", gameInfo.get("usr-tb-chid"));
         params.put("chargeid", chargeId);
         if(!TextUtils.isEmpty(packageId)) {
            params.put("pkgId", packageId);
            params.put("type", "2");
         }

         (new ListenerBillingProvider(params) {
            @Override
            public String getMethod() {
               return "POST";
            }

            @Override
            public void onParsed(Object result) {
               // Only an XmlNode result counts as success, and its sessionid value is passed on.
               // Any other result reports a fixed failure message, and no statistics entry is
               // written for it.
               if(result instanceof XmlNode) {
                  XmlNode node = (XmlNode)result;
                  if(callback != null) {
                     callback.onSuccess(node.get("sessionid"));
                  }

                  StatisticsReporter.getInstance().report(this.mContext, "GetThirdPartySession", startTime, "0");
               } else if(callback != null) {
                  callback.onFailure("请求失败，请稍后重试！");
               }

            }

            @Override
            public void onError(String code, String message) {
               if(callback != null) {
                  callback.onFailure(message);
               }

               StatisticsReporter.getInstance().report(this.mContext, "GetThirdPartySession", startTime, code);
            }

            @Override
            public String getUrl() {
               return new StringBuilder(String.valueOf(ChargeRequests.baseUrl)).append("GetThirdPartySession").toString();
            }
         }).launch();
      }
   }

   /**
    * Fetches the picture verify code as a bitmap, putting the query string in the URL rather than
    * in form parameters. With a packageId, pkgId and type=2 are appended after the same cid,
    * chargeid and chid fields.
    */
   public static void getPicVerifyCode(String chargeId, String packageId, final ChargeRequests.PicVerifyCallback callback) {
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null) {
         String query;
         final long startTime = System.currentTimeMillis();
         if(TextUtils.isEmpty(baseUrl)) {
            baseUrl = getSecurityBaseUrl();
         }

         String cid = BillingManager.getInstance().getGameInfo().get("usr-tb-cid");
         String chid = BillingManager.getInstance().getGameInfo().get("usr-tb-chid");
         if(!TextUtils.isEmpty(packageId)) {
            query = new StringBuilder(String.valueOf("cid=" + cid)).append("&chargeid=").append(chargeId).toString();
            query = new StringBuilder(String.valueOf(query)).append("&chid=").append(chid).toString();
            query = query + "&pkgId=" + packageId + "&type=2";
         } else {
            query = "cid=" + cid + "&chargeid=" + chargeId + "&chid=" + chid;
         }

         // The query is copied into a final local so the anonymous request can read it.
         final String finalQuery = query;
         (new BitmapRequest(BillingManager.getContext(), BillingManager.getHttpClient()) {
            @Override
            public void onBitmap(Bitmap bitmap, Header[] headers) {
               if(callback != null) {
                  String sessionId = null;
                  if(headers != null && headers.length > 0) {
                     // Header names are matched without regard to case. When several sessionid
                     // headers arrive the last one wins, and when none arrives sessionId stays
                     // null.
                     for(Header header : headers) {
                        if(header != null && "sessionid".equalsIgnoreCase(header.getName())) {
                           sessionId = header.getValue();
                        }
                     }
                  }

                  callback.onPicture(bitmap, sessionId);
               }

               StatisticsReporter.getInstance().report(this.mContext, "GetPicVerifyCode", startTime, "0");
            }

            @Override
            public void onFailure(String message) {
               if(callback != null) {
                  callback.onFailure(message);
               }

               // onFailure carries no code, so "-1" is reported.
               StatisticsReporter.getInstance().report(this.mContext, "GetPicVerifyCode", startTime, "-1");
            }

            @Override
            public String getUrl() {
               return new StringBuilder(String.valueOf(ChargeRequests.baseUrl)).append("GetPicVerifyCode?").append(finalQuery).toString();
            }
         }).launch();
      }
   }

   /**
    * Posts the typed code together with the session id obtained from getPicVerifyCode and the
    * unpadded cid, chid and chargeId.
    */
   public static void checkPicVerifyCode(String chargeId, String verifyCode, String sessionId, final ResultCallback callback) {
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null) {
         final long startTime = System.currentTimeMillis();
         if(TextUtils.isEmpty(baseUrl)) {
            baseUrl = getSecurityBaseUrl();
         }

         RequestParams params = new RequestParams();
         params.put("cid", BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
         params.put("chargeid", chargeId);
         params.put("chid", BillingManager.getInstance().getGameInfo().get("usr-tb-chid"));
         params.put("vcode", verifyCode);
         params.put("sessionId", sessionId);
         (new ListenerBillingProvider(params) {
            @Override
            public String getMethod() {
               return "POST";
            }

            @Override
            public void onParsed(Object result) {
               if(callback != null) {
                  callback.onResult(result);
               }

               StatisticsReporter.getInstance().report(this.mContext, "CheckPicVerifyCode", startTime, "0");
            }

            @Override
            public void onError(String code, String message) {
               if(callback != null) {
                  callback.onError(code, message);
               }

               StatisticsReporter.getInstance().report(this.mContext, "CheckPicVerifyCode", startTime, code);
            }

            @Override
            public String getUrl() {
               return new StringBuilder(String.valueOf(ChargeRequests.baseUrl)).append("CheckPicVerifyCode").toString();
            }
         }).launch();
      } else {
         // In this branch callback is called directly, so it must be non-null when the manager or
         // game info is missing.
         callback.onError("-1", "Not find SDK instance.");
      }
   }

   // Fetches the login rules at most once per day key.
   public static void refreshLoginRules(final Context context, final StringCallback callback) {
      // The request is skipped when the login policy is disabled or game info is missing. Both the
      // day stamp key and the rules key end in the IMSI, so each SIM keeps its own record.
      if(!BillingManager.isLoginPolicyDisabled() && BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null) {
         String lastDay = DataStore.getInternalData(context, "last_get_login_rules_" + Const.IMSI);
         final String today = LoginManager.todayDateKey(true);
         // Example: a stored stamp equal to today's key skips the request, while a missing or
         // different stamp sends it.
         if(TextUtils.isEmpty(lastDay) || !lastDay.equals(today)) {
            final long startTime = System.currentTimeMillis();
            final String tel = LoginManager.getInstance().getBestTel();
            final String cid = BillingManager.getInstance().getGameInfo().get("usr-tb-cid");
            final String cpId = BillingManager.getInstance().getGameInfo().get("usr-tb-cpid");
            final String chid = BillingManager.getInstance().getGameInfo().get("usr-tb-chid");
            (new Thread() {
               @Override
               public void run() {
                  RequestParams params = new RequestParams();
                  params.put("cid", cid);
                  params.put("cpId", cpId);
                  params.put("chid", chid);
                  params.put("ms", tel);
                  (new ListenerBillingProvider(params) {
                     @Override
                     public String getMethod() {
                        return "POST";
                     }

                     @Override
                     public void onParsed(Object result) {
                        // The day stamp is written for any parsed response before its type is
                        // checked. A non-XML result therefore still blocks refetching until the
                        // day key changes, while onError writes nothing and the next call retries.
                        DataStore.setInternalData(context, "last_get_login_rules_" + Const.IMSI, today);
                        if(result instanceof XmlNode) {
                           String rules = ((XmlNode)result).get("result");
                           Utils.log(this.TAG, "UPDATE LOGIN Rules>>> " + rules, true);
                           // Empty rules leave the stored copy untouched, yet setLoginRule and the
                           // callback still receive the empty value.
                           if(!TextUtils.isEmpty(rules)) {
                              DataStore.setInternalData(context, "login_rules_" + Const.IMSI, rules);
                           }

                           LoginManager.getInstance().setLoginRule(rules);
                           if(callback != null) {
                              callback.onSuccess(rules);
                           }
                        }

                        StatisticsReporter.getInstance().report(this.mContext, "CheckLoginPolicy", startTime, "0");
                     }

                     @Override
                     public void onError(String code, String message) {
                        if(callback != null) {
                           callback.onFailure(message);
                        }

                        StatisticsReporter.getInstance().report(this.mContext, "CheckLoginPolicy", startTime, code);
                     }

                     @Override
                     public String getUrl() {
                        // This request uses its own fixed URL rather than baseUrl.
                        return "http://wap.portal.example:7758/normandie/CheckLoginPolicy";
                     }
                  }).launch();
               }
            }).start();
         }
      }

   }

   /**
    * Once per day key, posts an XML body with cid, chid, the best phone number and gameType, then
    * hands the parsed reply to BillingManager.applyConfirmPayConfig.
    */
   public static void refreshSdkConfigRules(final Context context) {
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null && BillingManager.getInstance().getChargeConfig() != null) {
         String lastDay = DataStore.getInternalData(context, "sdk_config_rules_" + Const.IMSI);
         final String today = LoginManager.todayDateKey(true);
         if(TextUtils.isEmpty(lastDay) || !lastDay.equals(today)) {
            final long startTime = System.currentTimeMillis();
            final String tel = LoginManager.getInstance().getBestTel();
            final String cid = BillingManager.getInstance().getGameInfo().get("usr-tb-cid");
            final String chid = BillingManager.getInstance().getGameInfo().get("usr-tb-chid");
            final String gameType = BillingManager.getInstance().getChargeConfig().get("gameType");
            (new Thread() {
               @Override
               public void run() {
                  final String body = Utils.formatPlaceholders("<?xml version=\"1.0\" encoding=\"utf-8\"?><REQ><cId>{0}</cId><chId>{1}</chId><uniqId>{2}</uniqId><gameType>{3}</gameType></REQ>", new String[]{cid, chid, tel, gameType});
                  (new ListenerBillingProvider() {
                     @Override
                     public String getMethod() {
                        return "POST";
                     }

                     @Override
                     public String getRequestBody() {
                        return body;
                     }

                     @Override
                     public void onResponse(int statusCode, byte[] data, Header[] headers) {
                        if(BillingManager.getInstance() != null) {
                           // new String(data) decodes with the platform default charset.
                           String text = (new String(data)).trim();
                           XmlNode node = XmlDom.parseXml(text);
                           if(node != null) {
                              DataStore.setInternalData(context, "sdk_config_rule_" + Const.IMSI, text);
                           }

                           Utils.log(this.TAG, "responseCode=" + statusCode);
                           Utils.log(this.TAG, "responseBody=" + node);
                           this.onParsed(node);
                        }
                     }

                     @Override
                     public void onParsed(Object result) {
                        // The day stamp lives under the plural sdk_config_rules_ key, which the
                        // guard above reads; it is separate from the stored response text.
                        DataStore.setInternalData(context, "sdk_config_rules_" + Const.IMSI, today);
                        BillingManager.getInstance().applyConfirmPayConfig((XmlNode)result);
                        StatisticsReporter.getInstance().report(this.mContext, "QueryConfigPolicy", startTime, "0");
                     }

                     @Override
                     public void onError(String code, String message) {
                        Utils.log(this.TAG, message, true);
                        StatisticsReporter.getInstance().report(this.mContext, "QueryConfigPolicy", startTime, code);
                     }

                     @Override
                     public String getUrl() {
                        return "http://wap.portal.example:7758/normandie/QueryConfigPolicy";
                     }
                  }).launch();
               }
            }).start();
         }
      }

   }

   /**
    * Once per day key, starts refreshSafeChargeRule on a new thread, but only when a phone number
    * is known. The day stamp is not written here; it is written inside the response handler.
    */
   public static void refreshChargeRules(final Context context) {
      if(BillingManager.getInstance() != null && BillingManager.getInstance().getGameInfo() != null) {
         String lastDay = DataStore.getInternalData(context, "last_get_charge_rules_" + Const.IMSI);
         String today = LoginManager.todayDateKey(true);
         if(TextUtils.isEmpty(lastDay) || !lastDay.equals(today)) {
            final String tel = LoginManager.getInstance().getBestTel();
            if(!TextUtils.isEmpty(tel)) {
               final String cid = BillingManager.getInstance().getGameInfo().get("usr-tb-cid");
               final String chid = BillingManager.getInstance().getGameInfo().get("usr-tb-chid");
               final String gameType = BillingManager.getInstance().getChargeConfig().get("gameType");
               (new Thread() {
                  @Override
                  public void run() {
                     ChargeRequests.refreshSafeChargeRule(context, tel, cid, chid, gameType);
                  }
               }).start();
            }
         }
      }

   }

   /**
    * Runs only with a non-null context and a connected network, posting the same XML body layout
    * as the SDK config query.
    */
   private static void refreshSafeChargeRule(final Context context, final String tel, final String cid, final String chid, final String gameType) {
      if(context != null && Utils.isNetworkConnected(context)) {
         final long startTime = System.currentTimeMillis();
         final String body = Utils.formatPlaceholders("<?xml version=\"1.0\" encoding=\"utf-8\"?><REQ><cId>{0}</cId><chId>{1}</chId><uniqId>{2}</uniqId><gameType>{3}</gameType></REQ>", new String[]{cid, chid, tel, gameType});
         (new ListenerBillingProvider() {
            @Override
            public String getMethod() {
               return "POST";
            }

            @Override
            public String getRequestBody() {
               return body;
            }

            @Override
            public void onResponse(int statusCode, byte[] data, Header[] headers) {
               if(BillingManager.getInstance() != null) {
                  String text = (new String(data)).trim();
                  XmlNode node = XmlDom.parseXml(text);
                  // The rule text and the day stamp are saved only for a parseable reply, so an
                  // unparseable or failed reply lets the next call retry on the same day.
                  if(node != null) {
                     DataStore.setInternalData(context, "charge_rule_" + Const.IMSI, text);
                     DataStore.setInternalData(context, "last_get_charge_rules_" + Const.IMSI, LoginManager.todayDateKey(true));
                     this.onParsed(node);
                  }

                  Utils.log(this.TAG, "responseCode=" + statusCode);
               }
            }

            @Override
            public void onParsed(Object result) {
               // The parsed rules go first to BillingManager.refreshPolicies and then to
               // SubscribeManager.applyCurrentPolicy.
               BillingManager.getInstance().refreshPolicies((XmlNode)result);
               SubscribeManager.getInstance().applyCurrentPolicy((XmlNode)result);
               StatisticsReporter.getInstance().report(this.mContext, "querySafechargeRule", startTime, "0");
            }

            @Override
            public void onError(String code, String message) {
               Utils.log("GameSDK", "Refresh rule failure:" + code, true);
               StatisticsReporter.getInstance().report(this.mContext, "querySafechargeRule", startTime, code);
            }

            @Override
            public String getUrl() {
               return "http://wap.portal.example:7758/normandie/querySafechargeRule";
            }
         }).launch();
      }

   }

   /**
    * Requires an active user, whose uid and ub are sent with the content id and the given ids.
    * Success needs a body, a 2xx status and a status element equal to "200000". Any other status
    * element gives onError "-1" with the server message, and a missing body or a non-2xx code
    * gives "-2".
    */
   public static void reportUsageTimes(String cId, String packageId, String propsId, String cpParam, String cpId, final ResultCallback callback) {
      if(BillingManager.getInstance() != null && LoginManager.getActiveUser() != null) {
         final long startTime = System.currentTimeMillis();
         RequestParams params = new RequestParams();
         params.put("uid", LoginManager.getActiveUser().get("uid"));
         params.put("ub", LoginManager.getActiveUser().get("ub"));
         params.put("contentId", BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
         params.put("propsId", propsId);
         params.put("cID", cId);
         params.put("packageId", packageId);
         params.put("cpparam", cpParam);
         params.put("cpId", cpId);
         (new ListenerBillingProvider(params) {
            @Override
            public String getMethod() {
               return "POST";
            }

            @Override
            public void onResponse(int statusCode, byte[] data, Header[] headers) {
               try {
                  if(data == null) {
                     this.onError("-2", "请求失败，请稍后重试！");
                  } else if(statusCode < 300 && statusCode >= 200) {
                     // Every '&' is escaped before parsing so that raw ampersands in the body do
                     // not break the XML parse.
                     XmlNode node = XmlDom.parseXml(new String(data).replace("&", "&amp;"));
                     String status = node.get("status");
                     String message = node.get("message");
                     if(!"200000".equals(status)) {
                        this.onError("-1", message);
                     } else {
                        this.onParsed(node);
                     }
                  } else {
                     this.onError("-2", "请求失败，请稍后重试！");
                  }
               } catch (Exception e) {
                  // Exceptions raised here, such as from a failed parse, are only printed, and no
                  // callback follows them.
                  e.printStackTrace();
               }

            }

            @Override
            public void onParsed(Object result) {
               if(callback != null) {
                  callback.onResult(result);
               }

               StatisticsReporter.getInstance().report(this.mContext, "usageTimes", startTime, "0");
            }

            @Override
            public void onError(String code, String message) {
               if(callback != null) {
                  callback.onError(code, message);
               }

               StatisticsReporter.getInstance().report(this.mContext, "usageTimes", startTime, code);
            }

            @Override
            public String getUrl() {
               return "http://drm.portal.example/egsb/props/usageTimes";
            }
         }).launch();
      }

   }

   /**
    * Handles responses the same way as reportUsageTimes except for the status test: only a status
    * of "-1" is an error, and every other status, a missing one included, is passed on as success.
    * BillingManager and its game info must exist before calling.
    */
   public static void queryPayment(String uid, String ub, String propsId, String packageId, final ResultCallback callback) {
      final long startTime = System.currentTimeMillis();
      RequestParams params = new RequestParams();
      params.put("uid", uid);
      params.put("ub", ub);
      params.put("contentId", BillingManager.getInstance().getGameInfo().get("usr-tb-cid"));
      params.put("propsId", propsId);
      params.put("packageId", packageId);
      (new ListenerBillingProvider(params) {
         @Override
         public String getMethod() {
            return "POST";
         }

         @Override
         public void onResponse(int statusCode, byte[] data, Header[] headers) {
            try {
               if(data == null) {
                  this.onError("-2", "请求失败，请稍后重试！");
               } else if(statusCode < 300 && statusCode >= 200) {
                  XmlNode node = XmlDom.parseXml(new String(data).replace("&", "&amp;"));
                  String status = node.get("status");
                  String message = node.get("message");
                  if("-1".equals(status)) {
                     this.onError("-1", message);
                  } else {
                     this.onParsed(node);
                  }
               } else {
                  this.onError("-2", "请求失败，请稍后重试！");
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onParsed(Object result) {
            if(callback != null) {
               callback.onResult(result);
            }

            StatisticsReporter.getInstance().report(this.mContext, "queryPayment", startTime, "0");
         }

         @Override
         public void onError(String code, String message) {
            if(callback != null) {
               callback.onError(code, message);
            }

            StatisticsReporter.getInstance().report(this.mContext, "queryPayment", startTime, code);
         }

         @Override
         public String getUrl() {
            return "http://drm.portal.example/egsb/props/queryPayment";
         }
      }).launch();
   }

   /**
    * Sends a GET to the caller's URL with the fixed values chTp=1 and isP=0, Const.DEVICE_ID as
    * dID, and Pi, coId and cos when they are non-empty. Statistics are keyed by the URL itself,
    * and callback must be non-null because it is called directly.
    */
   public static void requestUrl(final String url, String pi, String coId, String cos, final ResultCallback callback) {
      final long startTime = System.currentTimeMillis();
      RequestParams params = new RequestParams();
      params.put("chTp", "1");
      if(!TextUtils.isEmpty(pi)) {
         params.put("Pi", pi);
      }

      if(!TextUtils.isEmpty(coId)) {
         params.put("coId", coId);
      }

      if(!TextUtils.isEmpty(cos)) {
         params.put("cos", cos);
      }

      params.put("isP", "0");
      params.put("dID", Const.DEVICE_ID);
      (new ListenerBillingProvider(params) {
         @Override
         public String getMethod() {
            return "GET";
         }

         @Override
         public String getUrl() {
            return url;
         }

         @Override
         public void onParsed(Object result) {
            callback.onResult(result);
            StatisticsReporter.getInstance().report(this.mContext, url, startTime, "0");
         }

         @Override
         public void onError(String code, String message) {
            callback.onError(code, message);
            StatisticsReporter.getInstance().report(this.mContext, url, startTime, code);
         }
      }).launch();
   }

   /**
    * Passes its arguments to SoIR.c and returns the result unchanged; callSoIRD and callSoIRE do
    * the same for SoIR.d and SoIR.e.
    */
   public static String callSoIRC(Context context, String data, String extra) {
      return SoIR.c(context, data, extra);
   }

   public static String callSoIRD(Context context, String data, String extra) {
      return SoIR.d(context, data, extra);
   }

   public static String callSoIRE(Context context, String data, String extra) {
      return SoIR.e(context, data, extra);
   }

   /**
    * Response code strings. CODE_2001 and CODE_2001_ALT hold the same value, so either one equals
    * "2001".
    */
   public class ResultCodes {
      public static final String CODE_NEG_1 = "-1";
      public static final String CODE_NEG_2 = "-2";
      public static final String CODE_201243 = "201243";
      public static final String CODE_201242 = "201242";
      public static final String CODE_201006 = "201006";
      public static final String CODE_201027 = "201027";
      public static final String CODE_601000103 = "601000103";
      public static final String CODE_1006 = "1006";
      public static final String CODE_601000006 = "601000006";
      public static final String CODE_2000 = "2000";
      public static final String CODE_2001 = "2001";
      public static final String CODE_2002 = "2002";
      public static final String CODE_2003 = "2003";
      public static final String CODE_601000001 = "601000001";
      public static final String CODE_1007 = "1007";
      public static final String CODE_1010 = "1010";
      public static final String CODE_1011 = "1011";
      public static final String CODE_1008 = "1008";
      public static final String CODE_1009 = "1009";
      public static final String CODE_2001_ALT = "2001";
      public static final String CODE_201225 = "201225";
      public static final String CODE_200091 = "200091";
      public static final String CODE_1012 = "1012";
      public static final String CODE_200108 = "200108";
      public static final String CODE_201228 = "201228";
      public static final String CODE_201004 = "201004";
      public static final String CODE_1000 = "1000";
      public static final String CODE_201210 = "201210";
      public static final String CODE_201258 = "201258";
      public static final String CODE_200058 = "200058";
      public static final String CODE_I0001 = "i0001";
      public static final String CODE_601210003 = "601210003";
   }

   /**
    * onPicture receives the bitmap and the sessionid header value, or null when no such header
    * came. That session id is what checkPicVerifyCode sends back.
    */
   public interface PicVerifyCallback {
      void onPicture(Bitmap bitmap, String sessionId);

      void onFailure(String message);
   }

   /**
    * onSuccess receives the sessionid element of an XML reply. onFailure receives either the
    * server's message or a fixed text for non-XML results.
    */
   public interface SessionCallback {
      void onFailure(String message);

      void onSuccess(String sessionId);
   }
}
