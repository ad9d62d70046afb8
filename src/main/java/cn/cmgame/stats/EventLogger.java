/*
 * Turns event parameter maps into single-line key@value records, posts them over HTTP, and keeps
 * records that could not be delivered in encrypted local files for a later retry. The first
 * configure or logEvent runs init, which starts a two-thread executor, binds a RequestDispatcher
 * to mHandler and fills the shared DeviceInfo. logEvent builds the record on the executor and
 * calls send. send picks one of two endpoints depending on whether the event is an upgrade event,
 * and when offline or on error hands the record to saveLocal. resendLogs reads those files back,
 * deletes them and routes their contents through mHandler into send again.
 */
package cn.cmgame.stats;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.cmgame.device.CommonUtils;
import cn.cmgame.device.CryptoUtil;
import cn.cmgame.device.LogConstants;
import cn.cmgame.device.LogFileManager;
import cn.cmgame.device.SecUtils;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.net.HttpRequest;
import cn.cmgame.sdk.net.RequestDispatcher;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.Utils;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventLogger {

	/**
	 * Set only by the constructor, to the application context rather than the context passed in.
	 */
	private static Context context;
	/**
	 * Null before init and after release. Every method that submits work checks it first and
	 * quietly does nothing when it is null.
	 */
	private static ExecutorService executor = null;
	private static EventLogger instance;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * that thread needs a Looper. handleMessage receives the joined records from resendLogs and
	 * pushes the actual send back onto the executor instead of running it on the handler's thread.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final String content = (String) msg.obj;
			final int what = msg.what;
			CommonUtils.log("CatchLog", "msg_local---:" + content);
			if (TextUtils.isEmpty(content))
				return;
			if (executor == null)
				return;
			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// ①发送日志,②在网络受限情况下,需要保存到本地
						boolean isUpdate = false;
						// what 1 is MSG_UPDATE_LOG. It routes the batch to the upgrade endpoint
						// and, on failure, back into updateLog.txt.
						if (what == 1) {
							isUpdate = true;
						}
						send(content, new ResultCallback2() {

							@Override
							public void onFailure(String result) {
								CommonUtils.log("onFailure", result);
							}

							@Override
							public void onSuccess(String result) {
								CommonUtils.log("onSuccess", result);
							}

						}, false, isUpdate);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}

	};

	public final static int MSG_LOG = 0;

	public final static int MSG_UPDATE_LOG = 1;

	/**
	 * Joins several stored records into one message. formatLogs splits on it again, and
	 * buildPayload strips it from new records so that a single event never splits. It has no regex
	 * metacharacters, so String.split treats it literally.
	 */
	public static final String LINE_SEPARATOR = "_EMAG_";
	public static final String KEY_VALUE_SEPARATOR = "@";
	public static final String PAIR_SEPARATOR = ",";
	private static RequestDispatcher dispatcher = null;

	/**
	 * Does nothing until LogConstants.lastLogValue is set, because that value is the file-name
	 * prefix. configure takes it from the contentId extra. Encryption runs outside the lock. The
	 * write takes the same class lock that resendLogs holds while it reads and then deletes a
	 * file, so a record written between those two steps cannot be lost.
	 */
	protected static void saveLocal(final String content, final boolean isAdd, final boolean isUpdate) {
		if (TextUtils.isEmpty(LogConstants.lastLogValue))
			return;
		if (executor == null)
			return;
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// If encryption fails, formatLogs returns an empty string and nothing useful is
				// written.
				String logs = formatLogs(content);
				CommonUtils.log("save log", "save log and isAdd:" + isAdd);
				synchronized (EventLogger.class) {
				if (!isUpdate) {
					LogFileManager.getInstance().writeLogFile(
							LogConstants.lastLogValue + "log.txt", logs, isAdd);
				} else {
					LogFileManager.getInstance().writeLogFile(
							LogConstants.lastLogValue + "updateLog.txt", logs, isAdd);
				}
				}
			}
		});
	}

	/**
	 * Replaces the static executor and dispatcher every time it runs. It is reached only through
	 * init.
	 */
	private EventLogger(Context context) {
		EventLogger.context = context.getApplicationContext();
		executor = Executors.newFixedThreadPool(2);
		dispatcher = new RequestDispatcher(mHandler);
	}

	/**
	 * Reads each device value once and stores it in DeviceInfo, passing it through formatField
	 * with the width given as the second argument. instance is assigned first, so if a later step
	 * throws, init does not run again and the fields after that step stay null.
	 */
	private static void init(Context context) {

		instance = new EventLogger(context);

		DeviceInfo.getInstance().setUUID(
				CommonUtils.formatField(cn.cmgame.device.DeviceInfo
						.getUUID(), 32));
		DeviceInfo.getInstance().setImei(
				CommonUtils.formatField(cn.cmgame.device.DeviceInfo
						.getImei(context), 16));// IMEI
		DeviceInfo.getInstance().setImsi(
				CommonUtils.formatField(cn.cmgame.device.DeviceInfo
						.getImsi(context), 16));// IMSI
		DeviceInfo.getInstance().setMacAddr(
				CommonUtils.formatField(cn.cmgame.device.DeviceInfo
						.getMacAddress(context), 16));// MAC
		DeviceInfo.getInstance().setBrand(
				CommonUtils.formatField(Build.BRAND, 12)); // 手机品牌
		DeviceInfo.getInstance().setModel(
				CommonUtils.formatField(Build.MODEL, 12)); // 手机型号
		DeviceInfo.getInstance().setOperator(
				CommonUtils.formatField(cn.cmgame.device.DeviceInfo
						.getOperatorType(context), 2)); // 注册运营商
		DeviceInfo.getInstance().setNetwork(
				CommonUtils.formatField(cn.cmgame.device.DeviceInfo
						.getApnType(context), 1)); // 网络类型
		// Casts the caller's context, not the stored application context, to Activity. A
		// non-Activity context therefore throws ClassCastException here. logEvent catches it and
		// reports it to the callback; configure lets it propagate.
		DeviceInfo.getInstance().setScreen(
				CommonUtils.formatField(cn.cmgame.device.DeviceInfo
						.getScreenSize((Activity) context), 10));
		DeviceInfo.getInstance().setOs(
				CommonUtils.formatField(cn.cmgame.device.DeviceInfo
						.getOsVersion(), 12));
		// The root check is stored as "1" or "0" with no width formatting.
		DeviceInfo.getInstance().setRooted(
				cn.cmgame.device.DeviceInfo.isRoot() ? "1" : "0");
		DeviceInfo
				.getInstance()
				.setSmsFirewall(
						CommonUtils.formatField(SecUtils.getInstance(context)
								.sumMatchedValues() + "", 10));

		DeviceInfo.getInstance().setPackageName(
				CommonUtils.formatField(context.getPackageName(), 40));
		PackageInfo pkgInfo = cn.cmgame.device.DeviceInfo
				.getPackageInfo(context);
		// When no PackageInfo is found, the display name and both versions stay null, and
		// StringBuilder.append writes them as the text "null" in event-type-7 records.
		if (pkgInfo != null) {
			DeviceInfo.getInstance().setDisplayName(
					CommonUtils.formatField(
							context.getPackageManager().getApplicationLabel(
									pkgInfo.applicationInfo).toString(), 80));
			DeviceInfo.getInstance().setVersionName(
					CommonUtils.formatField(pkgInfo.versionName, 12));// 版本名
			DeviceInfo.getInstance().setVersionCode(
					CommonUtils.formatField(pkgInfo.versionCode + "", 10)); // 版本号
		}

	}

	/**
	 * Updates the debug flag on every call but runs init only the first time. Extras are merged on
	 * each call. lastLogValue is set only once, from contentId. A later configure with a different
	 * contentId does not move the log files. Extras without contentId leave local saving and
	 * resending disabled.
	 */
	public static void configure(Context context, Map<String, String> extras,
			boolean isDebug) {
		CommonUtils.DEBUG = isDebug;
		if (instance == null) {
			init(context);
		}

		// 添加自定义字段
		if (extras != null && extras.size() > 0) {
			DeviceInfo.getInstance().addExtras(extras);
			// 第一次保存日志使用
			if (TextUtils.isEmpty(LogConstants.lastLogValue)) {
				LogConstants.lastLogValue = extras.get("contentId");
				CommonUtils.log("LOG_CONTENT_ID", "content_id--:"
						+ LogConstants.lastLogValue);
			}
		}
	}

	/**
	 * Returns right away and does the work on the executor. The callback gets onSuccess("") or
	 * onFailure with a message. An eventType of "100" marks an upgrade event. With a null map, the
	 * get call throws NullPointerException, which ends in onFailure. An empty map yields an empty
	 * payload, which send drops without calling back.
	 */
	public static void logEvent(final Context context,
			final Map<String, String> params, final ResultCallback2 callback) {
		try {
			if (instance == null) {
				init(context);
			}

			if (executor == null)
				return;
			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String content = buildPayload(params);
						boolean isUpdate = false;
						if (!TextUtils.isEmpty(params
								.get("eventType"))
								&& "100".equals(params
										.get("eventType")))
							isUpdate = true;
						send(content, callback, true, isUpdate);

					} catch (Exception e) {
						if (callback != null) {
							callback.onFailure(e.getMessage());
						}
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			if (callback != null) {
				callback.onFailure(e.getMessage());
			}
			e.printStackTrace();
		}
	}

	/**
	 * Drops empty content or a missing context silently, without a callback. When offline, it
	 * reports "net work error" and appends the record for a retry. isAdd is true for new events
	 * and false for resent batches, and it only affects the timeout.
	 */
	private static void send(final String content, final ResultCallback2 callback, boolean isAdd, boolean isUpdate)
			throws Exception {
		if (TextUtils.isEmpty(content) || context == null)
			return;
		if (!Utils.isNetworkConnected(context)) {
			if (callback != null) {
				callback.onFailure("net work error");
			}
			// 网络受限，将日志保存到本地
			saveLocal(content, true, isUpdate);

		} else {

			RequestParams params = new RequestParams();
			params.put("data", content);
			HttpRequest request = new HttpRequest(context, dispatcher,
					params) {

				@Override
				public String getMethod() {
					return "POST";
				}

				@Override
				public String getUrl() {
					// The endpoint depends only on isUpdate. The record travels in the POST
					// parameter "data".
					return (!isUpdate ? "http://sdklog.logserver.example/behaviorLogging/eventLogging/accept?"
							: "http://sdklog.logserver.example/behaviorLogging/upgradeLogging/accept?");

				}

				@Override
				public void onParsed(Object func) {
					if (callback != null) {
						callback.onSuccess("");
					}
				}

				@Override
				public void onError(String status, String msg) {
					if (callback != null) {
						callback.onFailure(msg);
					}
					saveLocal(content, true, isUpdate);
				}

				@Override
				public long getTimeout() {
					// Resent batches get timeouts by network category: category 1 gets 5*60*1000 =
					// 300000 ms, category 3 gets 60000 ms, and any other category gets 120000 ms.
					// New events use the base HttpRequest timeout.
					if (!isAdd) {
						switch (cn.cmgame.device.DeviceInfo
								.getNetworkCategory(context)) {
						case 1:
							return 5 * 60 * 1000;
						case 3:
							return 60 * 1000;
						default:
							return 2 * 60 * 1000;
						}
					} else {
						return super.getTimeout();
					}
				}

			};
			request.launch();

		}
	}

	/**
	 * Splits on LINE_SEPARATOR and writes each piece as one encrypted hex line. For example,
	 * "a_EMAG_b" becomes two lines. Any encryption error discards the whole batch and returns an
	 * empty string.
	 */
	private static String formatLogs(String content) {
		if (TextUtils.isEmpty(content))
			return "";
		String[] items = content.split(LINE_SEPARATOR);
		StringBuilder sb = new StringBuilder();
		if (items != null && items.length > 0)
			try {
				for (String item : items) {
					sb.append(CryptoUtil.encryptCbcHex(item)).append("\n");
				}
				return sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

		return "";
	}

	/**
	 * Appends pairs in a fixed order: 13 custom keys taken from the extras (only when extras
	 * exist, with missing values written as empty), 8 device keys, two timestamps, the caller's
	 * params, and 9 more keys when eventType is "7". A caller key with the same name as a fixed
	 * key appears twice.
	 */
	private static String buildPayload(Map<String, String> params) {

		if (params == null || params.size() == 0)
			return "";

		StringBuilder sb = new StringBuilder();

		// 添加用户填写的字段
		Map<String, String> customParams = DeviceInfo.getInstance().getExtras();
		if (customParams != null && customParams.size() > 0) {
			sb.append("sdkSessionId").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("sdkSessionId")))
					.append(PAIR_SEPARATOR);
			sb.append("tel").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("tel")))
					.append(PAIR_SEPARATOR);
			sb.append("uid").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("uid")))
					.append(PAIR_SEPARATOR);
			sb.append("sdkType").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("sdkType")))
					.append(PAIR_SEPARATOR);
			sb.append("sdkVer").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("sdkVer")))
					.append(PAIR_SEPARATOR);
			sb.append("logVer").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("logVer")))
					.append(PAIR_SEPARATOR);
			sb.append("serviceType").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("serviceType")))
					.append(PAIR_SEPARATOR);
			sb.append("cpId").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("cpId")))
					.append(PAIR_SEPARATOR);
			sb.append("contentId").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("contentId")))
					.append(PAIR_SEPARATOR);
			sb.append("channelId").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("channelId")))
					.append(PAIR_SEPARATOR);
			sb.append("installFlag").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("installFlag")))
					.append(PAIR_SEPARATOR);
			sb.append("startFlag").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("startFlag")))
					.append(PAIR_SEPARATOR);
			sb.append("packer").append(KEY_VALUE_SEPARATOR)
					.append(CommonUtils.nullToEmpty(customParams.get("packer")))
					.append(PAIR_SEPARATOR);
		}

		// 添加默认字段
		sb.append("uuid").append(KEY_VALUE_SEPARATOR)
				.append(DeviceInfo.getInstance().getUUID())
				.append(PAIR_SEPARATOR);
		sb.append("imei").append(KEY_VALUE_SEPARATOR)
				.append(DeviceInfo.getInstance().getImei())
				.append(PAIR_SEPARATOR);
		sb.append("imsi").append(KEY_VALUE_SEPARATOR)
				.append(DeviceInfo.getInstance().getImsi())
				.append(PAIR_SEPARATOR);
		sb.append("macAddr").append(KEY_VALUE_SEPARATOR)
				.append(DeviceInfo.getInstance().getMacAddr())
				.append(PAIR_SEPARATOR);
		sb.append("brand").append(KEY_VALUE_SEPARATOR)
				.append(DeviceInfo.getInstance().getBrand())
				.append(PAIR_SEPARATOR);
		sb.append("model").append(KEY_VALUE_SEPARATOR)
				.append(DeviceInfo.getInstance().getModel())
				.append(PAIR_SEPARATOR);
		sb.append("operator").append(KEY_VALUE_SEPARATOR)
				.append(DeviceInfo.getInstance().getOperator())
				.append(PAIR_SEPARATOR);
		sb.append("network").append(KEY_VALUE_SEPARATOR)
				.append(DeviceInfo.getInstance().getNetwork())
				.append(PAIR_SEPARATOR);

		// invokeTime is the time this record is built, formatted with LogConstants.DATE_FORMAT to
		// width 20.
		Date date = new Date();
		String invokeTime = CommonUtils.formatField(
				LogConstants.DATE_FORMAT.format(date), 20);
		sb.append("invokeTime").append(KEY_VALUE_SEPARATOR)
				.append(invokeTime).append(PAIR_SEPARATOR);
		sb.append("eventInvokeTime").append(KEY_VALUE_SEPARATOR)
				.append(CommonUtils.formatField(cn.cmgame.device.DeviceInfo.getEventInvokeTime(), 20))
				.append(PAIR_SEPARATOR);

		for (String key : params.keySet()) {
			// Null or empty values are written as an empty string after the @.
			sb.append(key)
					.append(KEY_VALUE_SEPARATOR)
					.append(TextUtils.isEmpty(params.get(key)) ? "" : params
							.get(key)).append(PAIR_SEPARATOR);
		}

		// 上报统计分析才会添加	
		if (!TextUtils.isEmpty(params.get("eventType")) &&
				"7".equals(params.get("eventType"))) {
			sb.append("screen").append(KEY_VALUE_SEPARATOR)
					.append(DeviceInfo.getInstance().getScreen())
					.append(PAIR_SEPARATOR);
			sb.append("os").append(KEY_VALUE_SEPARATOR)
					.append(DeviceInfo.getInstance().getOs())
					.append(PAIR_SEPARATOR);
			// location is always sent empty, whatever DeviceInfo holds.
			sb.append("location").append(KEY_VALUE_SEPARATOR)
					.append("")
					.append(PAIR_SEPARATOR);
			sb.append("isRooted").append(KEY_VALUE_SEPARATOR)
					.append(DeviceInfo.getInstance().getRooted())
					.append(PAIR_SEPARATOR);
			sb.append("smsFirewall").append(KEY_VALUE_SEPARATOR)
					.append(DeviceInfo.getInstance().getSmsFirewall())
					.append(PAIR_SEPARATOR);
			sb.append("packageName").append(KEY_VALUE_SEPARATOR)
					.append(DeviceInfo.getInstance().getPackageName())
					.append(PAIR_SEPARATOR);
			sb.append("displayName").append(KEY_VALUE_SEPARATOR)
					.append(DeviceInfo.getInstance().getDisplayName())
					.append(PAIR_SEPARATOR);
			sb.append("versionName").append(KEY_VALUE_SEPARATOR)
					.append(DeviceInfo.getInstance().getVersionName())
					.append(PAIR_SEPARATOR);
			sb.append("versionCode").append(KEY_VALUE_SEPARATOR)
					.append(DeviceInfo.getInstance().getVersionCode())
					.append(PAIR_SEPARATOR);
		}

		// Removes the trailing comma. The device block is always appended, so the builder is never
		// empty at this point.
		sb.deleteCharAt(sb.length() - 1);

		// Strips CR, LF, the euro sign and the separator text so that one event stays one stored
		// line. It then collapses an empty quoted value followed by a comma, for example turning
		// name@"",next@1 into name@,next@1.
		String jsonString = sb.toString().replace("\r", "").replace("\n", "")
				.replace("\r\n", "").replace("€", "").replace("_EMAG_", "")
				.replace("\"\",", ",");

		CommonUtils.log("Log", "Log---" + jsonString.toString());
		return jsonString;
	}

	/**
	 * Null before the first init and again after release.
	 */
	public final static EventLogger getInstance() {

		return instance;
	}

	/**
	 * Queues two independent tasks, one for log.txt and one for updateLog.txt. Each task reads,
	 * decodes and deletes its file under the class lock, joins the lines with LINE_SEPARATOR and
	 * posts the result to mHandler. A batch that fails again is appended back by saveLocal.
	 */
	public static void resendLogs() {

		if (TextUtils.isEmpty(LogConstants.lastLogValue))
			return;
		if (executor == null)
			return;
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// On network category 1, the task skips log.txt once it reaches 20 KB. The update
				// task below skips only above 20 KB.
				if (context != null
						&& cn.cmgame.device.DeviceInfo
								.getNetworkCategory(context) == 1
						&& LogFileManager.getInstance().getFileSizeKb(
								LogConstants.lastLogValue + "log.txt") >= 20) {
					return;
				}

				String logs;
				synchronized (EventLogger.class) {
				logs = CommonUtils.decodeLines(LogFileManager
						.getInstance().readLogFile(LogConstants.lastLogValue + "log.txt"));
				// Returning here releases the lock and leaves the empty file in place.
				if (TextUtils.isEmpty(logs)) {
					return;
				}

				LogFileManager.getInstance().deleteFile(
						LogConstants.lastLogValue + "log.txt");
				}

				// For example, the lines "r1\nr2" become "r1_EMAG_r2", which send posts as one
				// request and formatLogs can split again.
				String msg = logs.replaceAll("\n", LINE_SEPARATOR);

				Message message = mHandler.obtainMessage(MSG_LOG, msg);
				mHandler.sendMessage(message);
			}
		});

		executor.execute(new Runnable() {

			@Override
			public void run() {
				if (context != null
						&& cn.cmgame.device.DeviceInfo
								.getNetworkCategory(context) == 1
						&& LogFileManager.getInstance().getFileSizeKb(
								LogConstants.lastLogValue + "updateLog.txt") > 20) {
					return;
				}

				String logs;
				synchronized (EventLogger.class) {
				logs = CommonUtils.decodeLines(LogFileManager
						.getInstance().readLogFile(LogConstants.lastLogValue + "updateLog.txt"));
				if (TextUtils.isEmpty(logs)) {
					return;
				}

				LogFileManager.getInstance().deleteFile(
						LogConstants.lastLogValue + "updateLog.txt");
				}

				String msg = logs.replaceAll("\n", LINE_SEPARATOR);

				Message message = mHandler.obtainMessage(MSG_UPDATE_LOG, msg);
				mHandler.sendMessage(message);
			}
		});
	}

	/**
	 * Clearing instance makes the next configure or logEvent run init again, which creates a new
	 * executor. shutdown still lets tasks that were already queued run. The handler and saveLocal
	 * then see a null executor and drop their work.
	 */
	public static void release() {
		if (instance != null) {
			instance = null;
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

}
