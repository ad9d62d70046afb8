/*
 * Binds to a gamepad service in another package, registers a stub the service calls back, and
 * turns every callback into a Message for the GamepadHelper handler. Callback JSON refreshes the
 * cached device id, pay id and battery and builds a KeyState array. Key-state messages are then
 * reposted as 10010 when relay is on, dropped while KeyMapper.mappingCount is above 0, or mapped
 * by KeyMapper. Each newly constructed client becomes the static current one, and release acts
 * only on it.
 */
package cn.cmgame.gamepad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cmgame.gamepad.api.KeyState;
import cn.cmgame.gamepad.context.GamepadHelper;
import cn.obdelia.aidl.GamepadService;

/**
 * 手柄客户端：绑定游戏大厅的手柄服务，注册回调，把服务的消息换成 GamepadHelper 处理的消息码。
 * 服务的消息为 (消息码, 回调名, JSON 参数)，参数中可带 deviceId、payId、battery 与按键状态 keys
 * （每个为 keyCode、keyState、x、y）。
 */
public class GamepadClient {
	private static final String GAME_HALL_PACKAGE = "cn.emagsoftware.gamehall";
	private static final String SERVICE_ACTION = "cn.emagsoftware.gamehall.gamepad.aidl.AIDLService";
	/** 告诉服务本次手柄支付的骰子码 */
	private static final int EVENT_DICE_CODE = 20001;
	/**
	 * Each new instance replaces it, so release unbinds the most recently constructed client even
	 * if an older one is still bound.
	 */
	private static GamepadClient current;// 当前客户端，release 时解除绑定

	private Context mContext;
	/**
	 * Null before connection and after a disconnect, a failed register or release; setDiceCode
	 * does nothing while it is null.
	 */
	private GamepadService service;
	private boolean bound = false;
	private String deviceId;
	private String payId;
	private int battery = -1;
	private boolean relayEnabled = false;// 鼠标显示时按键移动鼠标
	private KeyStateListener inputCallback;

	/**
	 * 按键监听：dispatchKeyStates 收到按键状态后交给 onKeyStates
	 */
	public static abstract class KeyStateListener {
		public abstract void onKeyStates(KeyState[] keys);

		public void dispatchKeyStates(KeyState[] keys) {
			onKeyStates(keys);
		}
	}

	private final cn.obdelia.aidl.GamepadClient.GamepadClientStub client = new cn.obdelia.aidl.GamepadClient.GamepadClientStub() {

		@Override
		public void notifyClient(int msgId, String callback, String params) {
			onMessage(msgId, params);
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = GamepadService.GamepadServiceStub.asInterface(binder);
			try {
				// A register failure counts as a failed connection: the service is dropped and
				// 10003 is posted, as for a failed bind.
				service.register(client);
			} catch (RemoteException e) {
				e.printStackTrace();
				service = null;
				post(10003, null);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			// Losing the service also forgets the device id until a later message supplies one.
			deviceId = null;
			post(10001, null);
		}
	};

	public GamepadClient(Context context) {
		mContext = context.getApplicationContext();
		current = this;
	}

	/**
	 * 绑定游戏大厅的手柄服务，绑定不上时报告连接失败
	 */
	public void requestConnect() {
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(GAME_HALL_PACKAGE);
		try {
			bound = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			e.printStackTrace();
			bound = false;
		}
		if (!bound) {
			post(10003, null);
		}
	}

	private void onMessage(int msgId, String params) {
		KeyState[] states = null;
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject json = new JSONObject(params);
				// With the current value as fallback, an absent key keeps the cached field. A
				// parse error part way keeps the fields already read and leaves the later array
				// entries null.
				deviceId = json.optString("deviceId", deviceId);
				payId = json.optString("payId", payId);
				battery = json.optInt("battery", battery);
				JSONArray keys = json.optJSONArray("keys");
				if (keys != null) {
					states = new KeyState[keys.length()];
					for (int i = 0; i < keys.length(); i++) {
						JSONObject key = keys.getJSONObject(i);
						states[i] = new KeyState(key.getInt("keyCode"), key.optInt("keyState"),
								key.optInt("x"), key.optInt("y"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (msgId == 10001) {
			deviceId = null;// 手柄断开
		} else if (msgId == 10005) {
			if (relayEnabled) {
				msgId = 10010;// 鼠标显示时按键移动鼠标
			} else if (KeyMapper.mappingCount > 0) {
				return;// 设置页面打开时按键不送给游戏
			} else {
				states = KeyMapper.map(states);
			}
		}
		post(msgId, states);
	}

	private void post(int what, Object obj) {
		Handler handler = GamepadHelper.getOrCreateInstance().getHandler();
		// Without a handler the message is silently dropped.
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}

	/**
	 * 把一个按键状态（如鼠标点击）排入消息队列送给应用
	 */
	public void queueKeyState(KeyState state) {
		// Posts directly, so a queued state skips the relay, mapping-page and KeyMapper steps of
		// onMessage.
		post(10005, new KeyState[] { state });
	}

	public void setRelayEnabled(boolean enabled) {
		relayEnabled = enabled;
	}

	/**
	 * 有其他监听（如手柄支付）时送给它，否则送给游戏设置的回调
	 */
	public KeyStateListener getInputCallback() {
		if (inputCallback != null) {
			return inputCallback;
		}
		return GamepadHelper.getGamepadCallback();
	}

	public void setInputCallback(KeyStateListener callback) {
		inputCallback = callback;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getPayId() {
		return payId;
	}

	/**
	 * 服务报告的电池电量，未报告时为 -1
	 */
	public int getBattery() {
		return battery;
	}

	public void setDiceCode(String diceCode) {
		if (service == null) {
			return;
		}
		try {
			// The cached device id goes along with the code; it is null after a disconnect.
			service.notifyEvent(EVENT_DICE_CODE, deviceId, diceCode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void release() {
		if (current != null) {
			// Unbinds only if requestConnect's bind succeeded; the cached ids and battery stay on
			// the old object.
			if (current.bound) {
				current.mContext.unbindService(current.connection);
				current.bound = false;
			}
			current.service = null;
			current = null;
		}
	}
}
