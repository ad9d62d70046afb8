/*
 * Mutable position record that KeyMapStorage saves and loads and KeyMapper reads.
 */
package cn.cmgame.gamepad;

/**
 * 一个按键在屏幕上的位置（中心点）和缩放
 */
public class KeyMapping {
	private int keyCode;
	private int x;
	private int y;
	/**
	 * Defaults to 1.0; KeyMapper multiplies the stick radius by it.
	 */
	private float size = 1.0f;

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}
}
