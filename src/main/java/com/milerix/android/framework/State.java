package com.milerix.android.framework;

/**
 * Lifecycle, per-frame update, drawing and input callbacks; booleans report whether input was
 * handled.
 */
public interface State {
	void init();
	void releaseRes();
	void proc(long passTime);
	void draw(Graphics g);
	boolean onTouchDown(float x, float y);
	boolean onTouchMove(float x, float y);
	boolean onTouchUp(float x, float y);
	boolean keyPressed(int key);
	boolean keyRelease(int key);
}
