package gamepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import cn.obdelia.aidl.GamepadClient;
import cn.obdelia.aidl.GamepadService;

/**
 * Stand-in for the gamepad service of the Game Hall app (cn.emagsoftware.gamehall), the other
 * app that holds the gamepad. It implements the service side of the AIDL contract in
 * cn.obdelia.aidl and is bound under Robolectric. It keeps the gamepad attached to it (device
 * id, pay id, battery), tells a client that registers about it (10000 connected, or 10004 no
 * gamepad), sends the key states and messages a test gives it until it goes away, and keeps what
 * the client tells it.
 */
public class GamepadServiceStandIn extends GamepadService.GamepadServiceStub {
	public static final String PACKAGE = "cn.emagsoftware.gamehall";
	public static final String ACTION = "cn.emagsoftware.gamehall.gamepad.aidl.AIDLService";
	private static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".gamepad.GamepadService");

	private String deviceId;
	private String payId;
	private int battery;
	private GamepadClient client;
	/** What the client reported, as "status type msg" or "event id result code". */
	public final List<String> received = new ArrayList<String>();
	private final Application app;

	private GamepadServiceStandIn(Application app) {
		this.app = app;
	}

	/** Installs the Game Hall app with its launcher activity and makes this service bindable. */
	public static GamepadServiceStandIn install(Application app) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		pm.installPackage(info);
		ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		GamepadServiceStandIn s = new GamepadServiceStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setPackage(PACKAGE), SERVICE, s);
		return s;
	}

	/** Attaches a gamepad; a client registering later is told it is connected. */
	public void attach(String deviceId, String payId, int battery) {
		this.deviceId = deviceId;
		this.payId = payId;
		this.battery = battery;
	}

	@Override
	public void register(GamepadClient c) throws RemoteException {
		client = c;
		if (deviceId == null) {
			c.notifyClient(10004, "", null);
		} else {
			c.notifyClient(10000, "", "{\"deviceId\":\"" + deviceId + "\",\"payId\":\"" + payId
					+ "\",\"battery\":" + battery + "}");
		}
	}

	@Override
	public void reportStatus(byte type, String msg) {
		received.add("status " + type + " " + msg);
	}

	@Override
	public void notifyEvent(int msgId, String result, String code) {
		received.add("event " + msgId + " " + result + " " + code);
	}

	/** Sends one message to the registered client; none once the service has gone away. */
	public void send(int msgId, String params) throws RemoteException {
		if (client != null) {
			client.notifyClient(msgId, "", params);
		}
	}

	/** Sends key states, each given as {keyCode, keyState, x, y}. */
	public void keys(int[]... states) throws RemoteException {
		StringBuilder sb = new StringBuilder("{\"keys\":[");
		for (int i = 0; i < states.length; i++) {
			sb.append(i > 0 ? "," : "").append("{\"keyCode\":").append(states[i][0])
					.append(",\"keyState\":").append(states[i][1]).append(",\"x\":")
					.append(states[i][2]).append(",\"y\":").append(states[i][3]).append("}");
		}
		send(10005, sb.append("]}").toString());
	}

	/** The battery runs low: the client is told the new level. */
	public void lowBattery(int level) throws RemoteException {
		battery = level;
		send(10012, "{\"battery\":" + level + "}");
	}

	/**
	 * The Game Hall app goes away: it forgets its client, and the system tells each bound client
	 * the service is lost.
	 */
	public void die() {
		client = null;
		for (ServiceConnection c : new ArrayList<ServiceConnection>(
				shadowOf(app).getBoundServiceConnections())) {
			c.onServiceDisconnected(SERVICE);
		}
	}
}
