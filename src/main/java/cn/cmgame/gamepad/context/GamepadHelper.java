/*
 * Bridges a gamepad client to the host app. initGamepad builds the shared helper, then on the UI
 * thread creates a GamepadClient and asks it to connect three seconds later. Messages posted to
 * the static handler go to the current instance's dispatchMessage. That method shows toasts,
 * notifies the static connection listener, passes key states to the client's input callback, moves
 * or toggles an on-screen pointer overlay, and opens or closes the key setting dialog. The
 * instance, context, handler and both listeners are static and shared. release clears all of them.
 */
package cn.cmgame.gamepad.context;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import cn.cmgame.gamepad.GamepadClient;
import cn.cmgame.gamepad.KeyMapper;
import cn.cmgame.gamepad.KeyValueSettingView;
import cn.cmgame.gamepad.MousePointer;
import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.gamepad.api.KeyState;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;

public class GamepadHelper {
	/**
	 * The one shared instance. initGamepad always replaces it, getInstance and getOrCreateInstance
	 * create it only when it is missing, and release sets it to null.
	 */
	private static GamepadHelper instance;
	private GamepadClient gamepad = null;// 手柄客户端
	private static Gamepad.GamepadConnectionListener connectionListener;// 手柄连接状态监听
	private static Gamepad.GamepadCallback gamepadCallback;// 手柄按键回调
	/**
	 * Every constructor call overwrites this, so it holds the context of the most recently built
	 * helper. getOrCreateInstance builds from it.
	 */
	private static Context mContext;// 应用上下文，方便全局调用
	/**
	 * The no-argument constructor binds to the looper of the thread that initialises this class,
	 * and all instances share this handler. A message reaches dispatchMessage only while an
	 * instance exists, and the handled flag it returns is discarded here.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (instance != null)
				instance.dispatchMessage(msg.what, msg.obj);
		}
	};
	/**
	 * Screen size in pixels. It is set only when the constructor receives an Activity; otherwise
	 * both values stay 0 and setPointerVisible does nothing.
	 */
	private int width, height;

	public GamepadHelper(Context context) {
		mContext = context;
		// Only an Activity provides a window to measure and a host for toasts. A plain Context
		// leaves activity null and the size at 0.
		if (mContext instanceof Activity) {
			activity = (Activity) mContext;
			DisplayMetrics metrics = new DisplayMetrics();
			Display disp = activity.getWindowManager().getDefaultDisplay();
			disp.getMetrics(metrics);
			this.setWidth(disp.getWidth());
			this.setHeight(disp.getHeight());
		}
	}

	/**
	 * Builds with the given context only when no instance exists. A later call with a different
	 * context returns the existing instance unchanged.
	 */
	public static GamepadHelper getInstance(Context context) {
		if (instance == null) {
			instance = new GamepadHelper(context);
		}
		return instance;
	}

	private WindowManager windowManager;// 窗口管理
	/**
	 * The pointer view keeps this object for its whole life. setPointerVisible fills it once, and
	 * updatePointerPosition rewrites x and y in place.
	 */
	private LayoutParams layoutParams = new LayoutParams();// 窗口属性
	private MousePointer pointer;//鼠标模拟
	private boolean pointerShown = false;// 鼠标点是否显示
	private Dialog settingDialog;//设置对话框
	/**
	 * Hiding proceeds only if a window manager and a pointer already exist, so a hide before the
	 * first show does nothing. The window is configured once as a 40 by 40 non-focusable overlay
	 * whose top-left corner starts at the screen centre, e.g. (640, 360) on a 1280 by 720 screen.
	 * Showing enables relay on the client and hiding disables it, so a client must exist at that
	 * point.
	 */
	private void setPointerVisible(Context context, boolean visible) {
		if (visible || (windowManager != null && pointer != null)) {
			if (getWidth() > 0 && getHeight() > 0) {
				if (windowManager == null) {
					windowManager = (WindowManager) context
							.getApplicationContext().getSystemService(
									Context.WINDOW_SERVICE);// 获取显示负责对象
					layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;// 设置窗口系统属性
					// 设置图片格式，效果为背景透明
					layoutParams.format = PixelFormat.RGBA_8888;
					// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
					layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
							| LayoutParams.FLAG_NOT_TOUCH_MODAL;

					/**
					 * LayoutParams.FLAG_NOT_TOUCH_MODAL 不影响后面的事件
					 * LayoutParams.FLAG_NOT_FOCUSABLE 不可聚焦
					 **/

					layoutParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗位置
					layoutParams.width = 40;// 窗口宽度
					layoutParams.height = 40;// 窗口高度
					layoutParams.x = getWidth() / 2;// 窗口X坐标
					layoutParams.y = getHeight() / 2;// 窗口Y坐标
				}
				if (pointer == null) {
					pointer = new MousePointer(context, windowManager,
							layoutParams);
					pointer.setImageResource(ResourceUtil
							.getDrawableId("gc_gamepad_mouse_pointer"));
				}
				if (visible) {
					windowManager.addView(pointer, layoutParams);
					pointerShown = true;
					getGamepad().setRelayEnabled(true);
				} else {
					windowManager.removeViewImmediate(pointer);
					pointerShown = false;
					getGamepad().setRelayEnabled(false);
				}
			}
		}
	}

	private Activity activity;//当前窗口

	/**
	 * Handles one message code and returns whether it was consumed. Connection lost, failed and
	 * none-found return false when no connection listener is set, but they still show their toast.
	 * A successful connection returns true either way. Key states in obj go to the client's input
	 * callback, the pointer and settings codes act locally, and unknown codes return false.
	 */
	private boolean dispatchMessage(int what, Object obj) {
		boolean handled = true;
		switch (what) {
		case 10001:// 连接断开
			showToast(ResourceUtil.getString("gc_gamepad_dialog_connect_lost"));
			if (getConnectionListener() != null) {
				getConnectionListener().onConnectionState(10001);
			} else {
				handled = false;
			}
			break;
		case 10000:// 连接成功
			if (getConnectionListener() != null) {
				getConnectionListener().onConnectionState(10000);
			}
			showToast(ResourceUtil.getString("gc_gamepad_dialog_connect_ok"));
			break;
		case 10003:// 连接失败
			showToast(ResourceUtil.getString("gc_gamepad_dialog_connect_fail"));
			if (getConnectionListener() != null) {
				getConnectionListener().onConnectionState(10003);
			} else {
				handled = false;
			}
			break;
		case 10004:// 未找到手柄
			showToast(ResourceUtil.getString("gc_gamepad_dialog_connect_none"));
			if (getConnectionListener() != null) {
				getConnectionListener().onConnectionState(10004);
			} else {
				handled = false;
			}
			break;
		case 10005:// 按键状态
			if (getGamepad() != null && getGamepad().getInputCallback() != null)
				//调用平台的回调接口
				getGamepad().getInputCallback().dispatchKeyStates((KeyState[]) obj);
			else
				handled = false;
			break;
		case 10012:// 电量低
			showToast(ResourceUtil.getString("gc_gamepad_dialog_low_battery"));
			break;
		case 10015:// 发现多个手柄
			showToast(ResourceUtil.getString("gc_gamepad_dialog_find_multi"));
			break;
		case 10010:// 鼠标位置
			updatePointerPosition((KeyState[]) obj);
			break;
		case 10009:// 切换鼠标显示
			// Each such message flips the overlay relative to its current state. If the helper was
			// built from a plain Context, activity is null and the width is 0, so nothing happens.
			setPointerVisible(activity, !instance.pointerShown);
			break;
		case 10011:// 设置页面
			toggleSettingDialog();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * 获取上下文，方便全局调用
	 */
	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * 获取手柄的电池电量
	 */
	public static int getGamepadBattery(Context context) {
		// Returns -1 when there is no client. getInstance builds a helper from this context if
		// none exists yet, so calling this can have that side effect.
		if (getInstance(context) != null
				&& getInstance(context).getGamepad() != null) {
			return getInstance(context).getGamepad().getBattery();
		} else {
			return -1;
		}
	}

	/**
	 * 获取手柄ID
	 */
	public static String getGamepadId(Context context) {
		// Returns null when there is no client. Like getGamepadBattery, it may create the helper
		// as a side effect.
		if (getInstance(context) != null
				&& getInstance(context).getGamepad() != null) {
			return getInstance(context).getGamepad().getDeviceId();
		} else {
			return null;
		}
	}

	/**
	 * Builds from the last stored context, which is still null if no helper was ever constructed.
	 */
	public static GamepadHelper getOrCreateInstance() {
		if (instance == null) {
			instance = new GamepadHelper(mContext);
		}
		return instance;
	}

	/**
	 * The current instance, or null before any construction and after release; unlike
	 * getOrCreateInstance, this builds none.
	 */
	public static GamepadHelper getCurrentInstance() {
		return instance;
	}

	/**
	 * Returns early when gamepads are unsupported. Without a game hall app it only shows a long
	 * toast. Otherwise it requests a connection after 3000 ms, reading the client again when the
	 * delay runs out, so a release in between skips the request.
	 */
	private void scheduleConnect() {
		if (!Utils.isGamepadSupported())
			return;
		// 如果没有游戏大厅，提示连接失败
		if (Utils.getGameHallIntent(mContext) == null) {
			Utils.showToast(activity,
					ResourceUtil.getString("gc_gamepad_dialog_connect_fail_gh"),
					Toast.LENGTH_LONG);
		} else {
			if (handler == null) {
				return;
			}
			if (gamepad == null) {
				return;
			}
			// 延迟3秒后请求连接
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (getGamepad() != null)
						getGamepad().requestConnect();
				}
			}, 3000);
		}
	}

	public static Gamepad.GamepadConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public static Gamepad.GamepadCallback getGamepadCallback() {
		return gamepadCallback;
	}

	/**
	 * Runs only while the pointer is shown. The offsets of key code 106 are read as 0 to 255 and
	 * scaled to the screen: xOffset 128 on a 1280-wide screen gives 128/255 = 0.502, so x = 642. A
	 * pressed A button is then given the pointer's right edge plus 10 and its bottom edge as
	 * offsets, e.g. 642 + 40 + 10 = 692, and queued on the client.
	 */
	private void updatePointerPosition(KeyState[] obj) {
		if (!pointerShown)
			return;
		// 按偏移量占最大值的比例计算鼠标坐标
		KeyState state = KeyMapper.findStateByKeyCode(obj, 106);
		// 查找移动方向按键的按键状态
		if (state != null&&windowManager!=null&&layoutParams!=null && pointer != null) {
			float rx = (float) state.getXOffset() / 255;
			float ry = (float) state.getYOffset() / 255;
			//移动窗口
			layoutParams.x = (int) (rx * getWidth());
			layoutParams.y = (int) (ry * getHeight());
			windowManager.updateViewLayout(pointer, layoutParams);
		}
		// 因为鼠标的点击事件，所以根据鼠标的坐标将最新状态发送给应用
		KeyState state1 = KeyMapper
				.findStateByKeyCode(obj, KeyEvent.KEYCODE_BUTTON_A);
		if (state1 != null&&pointer!=null&&getGamepad()!=null) {
			// 按下时发送；10 偏移量
			if (state1.getKeyState() == 1) {
				state1.setXOffset(layoutParams.x+ pointer.getMeasuredWidth() + 10);
				state1.setYOffset(layoutParams.y + pointer.getMeasuredHeight());
				getGamepad().queueKeyState(state1);
			}
		}
	}

	/**
	 * Always replaces the instance, even if one exists. Only an Activity with gamepad support gets
	 * a client and a scheduled connection, both on the UI thread; with a plain Context, getGamepad
	 * stays null.
	 */
	public static void initGamepad(Context context) {
		instance = new GamepadHelper(context);
		if (context instanceof Activity) {
			if (!Utils.isGamepadSupported())
				return;
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					instance.setGamepad(new GamepadClient(context));
					instance.scheduleConnect();
				}
			});
		}
	}

	/**
	 * Ready means gamepads are supported, a client exists and the client reports a non-empty
	 * device id. Like the getters above, this may create the helper.
	 */
	public static boolean isGamepadReady(Context context) {
		return Utils.isGamepadSupported() && getInstance(context) != null
				&& getInstance(context).getGamepad() != null
				&& !TextUtils.isEmpty(getInstance(context).getGamepad()
						.getDeviceId());
	}

	/**
	 * 资源清理
	 */
	public static void release() {
		// Removes the overlay first, while the window manager is still reachable. It then clears
		// the static handler, client and listeners, and releases GamepadClient before dropping the
		// instance. Messages still queued find no instance and are dropped.
		if (instance != null) {
			if (instance.pointerShown && instance.windowManager != null
					&& instance.pointer != null) {
				instance.windowManager.removeViewImmediate(instance.pointer);
				instance.pointerShown = false;
			}
			if (handler != null) {
				handler = null;
			}
			if (instance.gamepad != null) {
				instance.gamepad = null;
			}
			if (connectionListener != null) {
				connectionListener = null;
			}
			if (gamepadCallback != null) {
				gamepadCallback = null;
			}
			GamepadClient.release();
			instance = null;
		}
	}

	public static void setConnectionListener(Gamepad.GamepadConnectionListener l) {
		connectionListener = l;
	}

	/**
	 * Registering a callback also sets KeyMapper.customMappingsLoaded to true.
	 */
	public static void setGamepadCallback(Gamepad.GamepadCallback callback) {
		gamepadCallback = callback;
		KeyMapper.customMappingsLoaded = true;
	}

	/**
	 * 设置左右摇杆的半径
	 * @param leftR 左摇杆
	 * @param rightR 右摇杆
	 */
	public static void setJoyStickRadius(int leftR, int rightR) {
		KeyValueSettingView.setRadiusLeft(leftR);
		KeyValueSettingView.setRadiusRight(rightR);
	}

	/**
	 * Toasts need a live Activity. Messages from a helper built on a plain Context, or arriving
	 * while the Activity is finishing, show nothing.
	 */
	private void showToast(int resId) {
		if (activity == null || activity.isFinishing())
			return;
		Utils.showToast(activity, resId);
	}

	public Handler getHandler() {
		return handler;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * 打开或者关闭设置页面
	 */
	public void toggleSettingDialog() {
		try {
			if (settingDialog != null && settingDialog.isShowing()) {
				KeyMapper.mappingCount = 0;//关闭
				settingDialog.dismiss();
			} else {
				KeyMapper.mappingCount = 100;//设置
				settingDialog = new KeyValueSettingView(mContext).showDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public GamepadClient getGamepad() {
		return gamepad;
	}

	public void setGamepad(GamepadClient gamepad) {
		this.gamepad = gamepad;
	}

	/**
	 * The field is static, so this replaces the handler for every helper.
	 */
	public void setHandler(Handler handler) {
		GamepadHelper.handler = handler;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

}
