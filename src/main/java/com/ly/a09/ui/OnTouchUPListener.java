package com.ly.a09.ui;

/**
 * What a button does when released over it: doTouchThreadAction runs at once on the UI thread
 * (dialogs, messages to the activity), doAction runs on the GL thread in the screen's next proc
 * (anything that creates or frees textures or changes screens).
 */
public interface OnTouchUPListener {
	void doTouchThreadAction();

	void doAction();
}
