/*
 * Holds one key's code, its pressed state and two offsets; only the offsets can change after
 * construction.
 */
package cn.cmgame.gamepad.api;

/**
 * 手柄按键状态：键值，按下（1）或抬起（0），摇杆偏移（0-255）或映射后的屏幕坐标
 */
public class KeyState {
	private int keyCode;
	private int keyState;
	private int xOffset;
	private int yOffset;

	public KeyState(int keyCode, int keyState, int xOffset, int yOffset) {
		this.keyCode = keyCode;
		this.keyState = keyState;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public int getKeyState() {
		return keyState;
	}

	public int getXOffset() {
		return xOffset;
	}

	public int getYOffset() {
		return yOffset;
	}

	/**
	 * KeyMapper overwrites both offsets in place with screen coordinates, so a mapped state no
	 * longer holds stick offsets.
	 */
	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
	}

	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}
}
