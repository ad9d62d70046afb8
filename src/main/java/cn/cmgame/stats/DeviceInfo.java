/*
 * Keeps one process-wide set of device and app descriptors as strings, plus a map of
 * caller-supplied extra fields. EventLogger.init fills the fields once through the setters and
 * configure merges extras. buildPayload then reads everything back through the getters for each
 * log record. The setters take values as given; in the shown caller each value has already passed
 * through CommonUtils.formatField.
 */
package cn.cmgame.stats;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

	/**
	 * Created lazily by getInstance and never cleared, so values set once last for the life of the
	 * process.
	 */
	private static DeviceInfo instance;
	private String smsFirewall;// 短信拦截软件判断 //埋点
	private String uuid;// 获取设备的uuid //埋点
	private String displayName;
	private String packageName;// 包名 //埋点
	private String versionCode;// 版本号 //埋点
	private String versionName;// 版本名 //埋点
	private String sdkVersion;// sdk版本号
	private String simSerial;// sim卡序列号
	private String location;// 经纬度
	private String imei;// 获取设备的imei //埋点
	private String imsi;
	private String macAddr; // 埋点
	private String brand;
	private String model;
	private String operator; // 运营商类型 //埋点
	private String network; // 网络类型 //埋点
	private String screen; // 屏幕 //埋点
	private String os; // 系统版本 //埋点
	private String rooted;// 设备是否ROOT
	/**
	 * Starts empty, so buildPayload skips its block of custom keys until configure supplies
	 * extras. Later entries with an existing key replace the earlier value.
	 */
	private Map<String, String> extras = new HashMap<String, String>();

	/**
	 * Private, so the only instance is the one handed out by getInstance.
	 */
	private DeviceInfo() {

	}

	/**
	 * Creates the object on the first call and returns that same object afterwards. No locking
	 * surrounds the null check and the assignment.
	 */
	public static DeviceInfo getInstance() {
		if (DeviceInfo.instance == null) {
			DeviceInfo.instance = new DeviceInfo();
		}
		return DeviceInfo.instance;
	}

	/**
	 * Copies every entry of the given map into the shared extras with putAll, so a null map throws
	 * NullPointerException. configure only calls this with a non-null, non-empty map.
	 */
	public void addExtras(Map<String, String> extras) {
		this.extras.putAll(extras);
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setRooted(String rooted) {
		this.rooted = rooted;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setSimSerial(String simSerial) {
		this.simSerial = simSerial;
	}

	public void setSmsFirewall(String smsFirewall) {
		this.smsFirewall = smsFirewall;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	/**
	 * Stores the value unchanged under the field macAddr.
	 */
	public void setMacAddr(String macAddr2) {
		this.macAddr = macAddr2;
	}

	public void setBrand(String brand2) {
		this.brand = brand2;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Returns the live map rather than a copy, so a caller that edits it changes what later
	 * payloads contain.
	 */
	public Map<String, String> getExtras() {
		return extras;
	}

	public String getImei() {
		return imei;
	}

	public String getImsi() {
		return imsi;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public String getBrand() {
		return brand;
	}

	public String getOperator() {
		return operator;
	}

	public String getNetwork() {
		return network;
	}

	public String getScreen() {
		return screen;
	}

	public String getOs() {
		return os;
	}

	public String getRooted() {
		return rooted;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getSimSerial() {
		return simSerial;
	}

	public String getSmsFirewall() {
		return smsFirewall;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getLocation() {
		return location;
	}

	public String getModel() {
		return model;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getUUID() {
		return uuid;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;

	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;

	}

}
