/*
 * Rewrites gamepad key states into screen positions using the position saved for each key. map
 * loads the saved positions of defaultKeyCodes once into keyMappings, then edits the given
 * KeyState objects in place and returns the same array. The static flags are only read in this
 * class. findStateByKeyCode returns the first non-null state with that key code, or null.
 */
package cn.cmgame.gamepad;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import cn.cmgame.gamepad.api.KeyState;

/**
 * 按键映射：按设置页面保存的按键位置，把手柄按键换成屏幕坐标
 */
public class KeyMapper {
	/** 可设置位置的按键，顺序与设置页面的按键图一致 */
	public static int[] defaultKeyCodes = { KeyEvent.KEYCODE_BUTTON_A,
			KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
			KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1,
			KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_THUMBL,
			KeyEvent.KEYCODE_BUTTON_THUMBR };
	/** 已读入的按键位置，为 null 时下次映射重新读入 */
	public static List<KeyMapping> keyMappings = null;
	/** 设置页面打开时为 100，关闭时为 0 */
	public static int mappingCount = 0;
	/** 游戏设置了按键回调，按键按保存的位置映射 */
	public static boolean customMappingsLoaded = false;

	public static KeyState findStateByKeyCode(KeyState[] states, int keyCode) {
		if (states == null) {
			return null;
		}
		for (KeyState state : states) {
			if (state != null && state.getKeyCode() == keyCode) {
				return state;
			}
		}
		return null;
	}

	/**
	 * 按键取其保存的位置；摇杆以其位置为中心，按偏移（0-255，中点 128）在摇杆半径内移动。
	 * 没有保存位置的按键原样送出。
	 */
	public static KeyState[] map(KeyState[] states) {
		if (!customMappingsLoaded || states == null) {
			return states;
		}
		// Keys with nothing saved are left out, so their states pass through unchanged. Setting
		// keyMappings to null makes the next call reread storage.
		if (keyMappings == null) {
			keyMappings = new ArrayList<KeyMapping>();
			for (int keyCode : defaultKeyCodes) {
				KeyMapping item = KeyMapStorage.loadMapping(keyCode);
				if (item != null) {
					keyMappings.add(item);
				}
			}
		}
		for (KeyState state : states) {
			for (KeyMapping item : keyMappings) {
				if (state == null || item.getKeyCode() != state.getKeyCode()) {
					continue;
				}
				if (state.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBL
						|| state.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBR) {
					float radius = (state.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBL ? KeyValueSettingView
							.getRadiusLeft() : KeyValueSettingView.getRadiusRight()) * item.getSize();
					// Example: saved x 300, radius 100 and offset 255 give 300 +
					// (int)(127·100/128) = 399. Offset 0 gives 200, and the midpoint 128 gives the
					// saved centre 300.
					state.setXOffset(item.getX() + (int) ((state.getXOffset() - 128) * radius / 128));
					state.setYOffset(item.getY() + (int) ((state.getYOffset() - 128) * radius / 128));
				} else {
					state.setXOffset(item.getX());
					state.setYOffset(item.getY());
				}
			}
		}
		return states;
	}
}
