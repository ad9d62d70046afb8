/*
 * Stores one key's screen position as "x,y,size" text in DataStore's internal data, under
 * gamepad_key_ followed by the key code, using GamepadHelper's context.
 */
package cn.cmgame.gamepad;

import android.text.TextUtils;

import cn.cmgame.gamepad.context.GamepadHelper;
import cn.cmgame.sdk.util.DataStore;

/**
 * 按键位置的保存与读取，存在内部存储中，每个键值一条：x,y,缩放
 */
public class KeyMapStorage {
	private static final String KEY_PREFIX = "gamepad_key_";

	/**
	 * 没有保存过时返回 null
	 */
	public static KeyMapping loadMapping(int keyCode) {
		String value = DataStore.getInternalData(GamepadHelper.getContext(), KEY_PREFIX + keyCode);
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		// Example: keyCode 96 saved at (300, 400) with size 1.5 reads back "300,400,1.5". Fewer
		// than three parts, or a part that is not a number, throws.
		String[] parts = value.split(",");
		KeyMapping item = new KeyMapping();
		item.setKeyCode(keyCode);
		item.setX(Integer.parseInt(parts[0]));
		item.setY(Integer.parseInt(parts[1]));
		item.setSize(Float.parseFloat(parts[2]));
		return item;
	}

	public static void saveMapping(KeyMapping item) {
		DataStore.setInternalData(GamepadHelper.getContext(), KEY_PREFIX + item.getKeyCode(),
				item.getX() + "," + item.getY() + "," + item.getSize());
	}
}
