/*
 * Checks a server once or more per day for newer versions of the SDK library and of its resources,
 * and downloads a file when the server marks one as available. checkUpdates runs both checks. Each
 * check reads a per-type date flag and counter from DataStore and, unless today's limit is
 * reached, starts a background thread that calls checkSdkUpdate. A successful response sets the
 * flag to today, bumps the counter, and may trigger downloadSdkLib. Every download outcome ends in
 * reportUpdateResult, which logs an event with a result code and reads the same counter.
 */
package cn.cmgame.billing.internal;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.ResourceHelper;
import cn.cmgame.sdk.request.BinaryRequest;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.sms.SmsHelper;
import cn.cmgame.sdk.util.Base64Encoder;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DesCrypto;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.stats.EventLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class SdkUpdateHelper {

	public static final String TAG = "GameLibHelper";

	/**
	 * A check is skipped once the stored counter for today is 3 or more, so a type gets at most
	 * three successful checks per day.
	 */
	public static final int MAX_RETRY_TIMES = 3;

	/**
	 * versionCode is the local version sent to the server, and type selects the counter. "1" is
	 * used for the SDK library and "3" for resources.
	 */
	private static void checkSdkUpdate(final Context context,
			final String versionCode, final String type) {
		try {
			RequestParams params = new RequestParams();
			params.put("versionCode", versionCode);
			params.put("type", type);

			new ListenerBillingProvider(params) {

				@Override
				public String getUrl() {
					return "http://drm.billing.example/egsb/verification/checkSdkUpdate";
				}

				@Override
				public String getMethod() {
					return "POST";
				}
				
				@Override
				public RequestParams getExtraParams() {
					// The game-info ids are added only when both the manager and its game info
					// exist. Otherwise the request goes out without them.
					RequestParams params = new RequestParams();
					if (BillingManager.getInstance() != null
							&& BillingManager.getInstance().getGameInfo() != null) {
						params.put(
								"cpId",
								BillingManager.getInstance().getGameInfo()
										.get("usr-tb-cpid"));
						params.put(
								"contentId",
								BillingManager.getInstance().getGameInfo()
										.get("usr-tb-cid"));
						params.put(
								"channelId",
								BillingManager.getInstance().getGameInfo()
										.get("usr-tb-chid"));
					}

					if (BillingManager.getInstance() != null
							&& LoginManager.getInstance() != null) {
						String tel = LoginManager.getInstance()
								.getSavedPhoneNumber();
						// The phone number is DES-encrypted to hex, then Base64-encoded over its
						// UTF-8 bytes. If the encoding step throws, "tel" is still put with a null
						// value.
						if (!TextUtils.isEmpty(tel)) {
							String encryptedTel = null;
							try {
								encryptedTel = Base64Encoder.encode(DesCrypto
										.encryptToHex(tel, "YOUR_DES_KEY")
										.getBytes("UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							params.put("tel", encryptedTel);
						}
					}

					if (!TextUtils.isEmpty(Build.MODEL)) {
						params.put("model", Build.MODEL);
					}
					params.put("sdkSessionId", Const.SDK_SESSION_ID);
					params.put("networkType", SmsHelper.getNetworkType(context)
							+ "");
					params.put("from", "0");
					return params;
				}

				@Override
				public void onSuccess(Object result) {
					// The date flag and counter are written only here, on a successful response,
					// so failed requests do not count toward the daily limit.
					if (type == "3") {
						DataStore.setInternalData(context,
								"check_res_version_flag",
								LoginManager.todayDateKey(true));
						incrementCheckTimes(context, "check_res_version_times_");
					} else {
						DataStore.setInternalData(context,
								"check_sdk_version_flag",
								LoginManager.todayDateKey(true));
						incrementCheckTimes(context, "check_sdk_version_times_");
					}
					if (result instanceof XmlNode) {
						XmlNode nodes = (XmlNode) result;
						String updateFlag = nodes.get("updateflag");
						// A download starts only when updateflag is exactly "1". The server's
						// currentversion becomes the new version in later reports.
						if ("1".equals(updateFlag)) {
							downloadSdkLib(context, type, versionCode,
									nodes.get("currentversion"),
									nodes.get("updateurl"), nodes.get("filename"));
						}
					}
				}

				@Override
				public void onFailure(String status,String exception) {
					Utils.log(TAG, "self update request failure=status="
							+ status+",exc="+exception,true);
				}

			}.launch();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void downloadSdkLib(final Context context, final String type,
			final String oldVersion, final String newVersion, final String url,
			final String fileName) {
		final long startTime = System.currentTimeMillis();
		// A missing url or file name is reported as 10003 without any request being made.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
			reportUpdateResult(context, type, startTime, oldVersion, newVersion,
					"10003");
			return;
		}
		Utils.log(TAG, "SDK_LIB url=" + url);
		new BinaryRequest(BillingManager.getHandler(),
				BillingManager.getHttpClient()) {

			@Override
			public String getUrl() {
				// A url containing "http" is used as given. Anything else is treated as a path
				// under a fixed base, so "/lib/a.jar" becomes the base followed by "/lib/a.jar".
				if (url.contains("http")) {
					return url;
				} else {
					return "http://oss.billing.example/bnmcenter" + url;
				}
			}

			@Override
			protected void onSuccess(byte[] responseBody, Header[] headers) {
				try {
					if (context == null || responseBody == null) {
						reportUpdateResult(context, type, startTime, oldVersion,
								newVersion,
								"10004");
						return;
					}
					File filesDir = context.getFilesDir();
					if (filesDir == null) {
						reportUpdateResult(context, type, startTime, oldVersion,
								newVersion,
								"10002");
						return;
					}
					// target must resolve inside the files directory. For example, a fileName of
					// "../a.jar" canonicalises to the parent directory, fails the prefix check,
					// and is reported as 10003. Appending the separator to the base path keeps
					// sibling directories that share the prefix from passing.
					File target = new File(filesDir, fileName);
					String basePath = filesDir.getCanonicalPath()
							+ File.separator;
					if (!target.getCanonicalPath().startsWith(basePath)) {
						reportUpdateResult(context, type, startTime, oldVersion,
								newVersion,
								"10003");
						return;
					}
					Utils.log(TAG, "Size of new SDK_LIB="
							+ responseBody.length);
					// Utils.writeFile2Sd is tried first. If it returns false, the result is
					// reported as 10001 and the bytes are written to target in the files
					// directory. A true return is reported as 10000.
					if (!Utils.writeFile2Sd(responseBody, fileName)) {
						reportUpdateResult(context, type, startTime, oldVersion,
								newVersion,
								"10001");
						Utils.writeFile(target, responseBody);
					} else {
						reportUpdateResult(context, type, startTime, oldVersion,
								newVersion,
								"10000");

					}
					// A file whose name contains "Android.Sdk.Res" causes resources to be
					// reloaded, whichever write path was taken.
					if (fileName.contains("Android.Sdk.Res")) {
						ResourceHelper.reloadResources(context);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					reportUpdateResult(context, type, startTime, oldVersion,
							newVersion,
							"10007");
				} catch (IOException e) {
					e.printStackTrace();
					reportUpdateResult(context, type, startTime, oldVersion,
							newVersion,
							"10006");
				} catch (Exception e) {
					e.printStackTrace();
					reportUpdateResult(context, type, startTime, oldVersion,
							newVersion,
							"10007");

				}

			}

			@Override
			public void onFailure(int requestCode, String exceptionMsg) {
				String resultCode = "" + requestCode;
				// The result code is the request code as text. A code of 0 with this exact
				// exception message is reported as 10005 instead.
				if (requestCode == 0 && "请求超时！".equals(exceptionMsg)) {
					resultCode = "10005";
				}
				reportUpdateResult(context, type, startTime, oldVersion, newVersion,
						resultCode);
			}
		}.launch();
	}

	public static void reportUpdateResult(Context context, String type, long startTime,
			String oldVersion, String newVersion, String resultCode) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("eventType", "100");
		map.put("eventId", "SdkUpdate");

		int networkType = SmsHelper.getNetworkType(context);
		int networkSubType = Utils.getNetworkSubtype(context);
		long endTime = System.currentTimeMillis();

		map.put("sdkSessionId", Const.SDK_SESSION_ID);
		map.put("startTime", startTime + "");
		map.put("endTime", System.currentTimeMillis() + "");
		map.put("oldVersion", oldVersion);
		map.put("newVersion", newVersion);
		map.put("networkType", networkType + "");
		map.put("networkSubType", networkSubType + "");
		// retryTimes is the current day's counter for the type, so for type "3" it reads the
		// resource counter and for any other type the SDK counter.
		map.put(
				"retryTimes",
				getSetting(context,
						"3".equals(type) ? "check_res_version_times_"
								: "check_sdk_version_times_"));
		// updateTimes is the elapsed milliseconds since startTime was taken before the download.
		// For example, a start of 1000 and an end of 1450 give "450".
		map.put("updateTimes", (endTime - startTime) + "");
		map.put("resultCode", resultCode);
		EventLogger.logEvent(context, map, null);
	}

	private static void saveSetting(Context context, String key, String value) {
		DataStore.setInternalData(context, key, value);
	}

	private static String getSetting(Context context, String key) {
		return DataStore.getInternalData(context, key);
	}

	/**
	 * An empty value becomes "1" and "2" becomes "3". A non-numeric stored value throws
	 * NumberFormatException, which is caught, so the counter is left unchanged.
	 */
	private static void incrementCheckTimes(Context context, String key) {
		try {
			String times = getSetting(context, key);
			Utils.log("GameSDK", "check times=" + times, true);
			saveSetting(
					context,
					key,
					TextUtils.isEmpty(times) ? "1" : String.valueOf(Integer
							.valueOf(times) + 1));
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public static void checkUpdates(final Context context) {
		checkSdkVersion(context);
		checkResVersion(context);
	}

	// The counter is reset on the first check of a day; at most MAX_RETRY_TIMES checks per day
	private static void checkSdkVersion(final Context context) {
		// A missing flag, or one not equal to today's key, means no successful check has happened
		// today. The counter is set to "0" and the check proceeds. A flag equal to today's key
		// with a counter of 3 returns without a request.
		String mCheckSdkFlag = DataStore.getInternalData(context,
				"check_sdk_version_flag");
		if (TextUtils.isEmpty(mCheckSdkFlag)
				|| !mCheckSdkFlag.equals(LoginManager.todayDateKey(true))) {
			saveSetting(context, "check_sdk_version_times_", "0");
		} else {
			String mCheckSdkTimes = getSetting(context,
					"check_sdk_version_times_");
			int checkTimes = 0;
			if (!TextUtils.isEmpty(mCheckSdkTimes)) {
				checkTimes = Integer.valueOf(mCheckSdkTimes);
			}
			if (checkTimes >= MAX_RETRY_TIMES) {
				return;
			}
		}
		// The request is launched from a new thread, so checkUpdates returns immediately and both
		// checks can run at the same time.
		new Thread() {
			@Override
			public void run() {
				// "20018" is sent as the current SDK library version, with type "1".
				checkSdkUpdate(context, "20018", "1");
			}
		}.start();
	}

	private static void checkResVersion(final Context context) {
		String mCheckResFlag = DataStore.getInternalData(context,
				"check_res_version_flag");
		if (TextUtils.isEmpty(mCheckResFlag)
				|| !mCheckResFlag.equals(LoginManager.todayDateKey(true))) {
			saveSetting(context, "check_res_version_times_", "0");
		} else {
			String mCheckResTimes = getSetting(context,
					"check_res_version_times_");
			int checkTimes = 0;
			if (!TextUtils.isEmpty(mCheckResTimes)) {
				checkTimes = Integer.valueOf(mCheckResTimes);
			}
			if (checkTimes >= MAX_RETRY_TIMES) {
				return;
			}
		}
		new Thread() {
			@Override
			public void run() {
				// The resource check sends ResourceHelper.RES_VERSION_CODE with type "3", so its
				// results go to the check_res_version keys.
				checkSdkUpdate(context, ResourceHelper.RES_VERSION_CODE, "3");
			}
		}.start();
	}
}
