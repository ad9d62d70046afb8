package com.ly.a09.ui;

import com.milerix.android.framework.Graphics;

import java.util.Vector;

/**
 * Base of every screen. Touches arrive on the UI thread: a button pressed and released over
 * itself calls its listeners' doTouchThreadAction at once and queues their doAction, which the
 * next proc runs on the GL thread after update. A paused screen is not updated. Buttons are drawn
 * over the screen's own paint.
 */
public abstract class Container {
	private Vector<ImageButton> content = new Vector<ImageButton>();
	private Vector<OnTouchUPListener> actions = new Vector<OnTouchUPListener>();
	private ImageButton pressed;
	private boolean pause;

	protected abstract void update();

	protected abstract void paint(Graphics g);

	protected abstract boolean touchDown(int x, int y);

	protected abstract boolean touchMove(int x, int y);

	protected abstract boolean touchUp(int x, int y);

	protected abstract void free();

	protected abstract boolean keyDown(int keyCode);

	protected abstract boolean keyUp(int keyCode);

	public void addContent(ImageButton button) {
		content.addElement(button);
	}

	/** The button given that name, or null. */
	public ImageButton getContent(String name) {
		for (int i = 0; i < content.size(); i++) {
			ImageButton b = content.elementAt(i);
			if (name.equals(b.getName()))
				return b;
		}
		return null;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public boolean getPause() {
		return pause;
	}

	/** Frees the screen's own images, then its buttons'. */
	public void releaseRes() {
		free();
		for (int i = 0; i < content.size(); i++) {
			content.elementAt(i).dispose();
		}
		content.removeAllElements();
		actions.removeAllElements();
		pressed = null;
	}

	/** Drops what was pending when the screen was left, so it starts clean when shown again. */
	public void restart() {
		actions.removeAllElements();
		if (pressed != null)
			pressed.select = false;
		pressed = null;
	}

	public void proc() {
		if (!pause)
			update();
		while (!actions.isEmpty()) {
			actions.remove(0).doAction();
		}
	}

	public void draw(Graphics g) {
		paint(g);
		for (int i = 0; i < content.size(); i++) {
			content.elementAt(i).draw(g);
		}
	}

	private ImageButton buttonAt(int x, int y) {
		for (int i = content.size() - 1; i >= 0; i--) {
			ImageButton b = content.elementAt(i);
			if (b.isEnable() && b.contains(x, y))
				return b;
		}
		return null;
	}

	public boolean onTouchDown(float x, float y) {
		pressed = buttonAt((int) x, (int) y);
		if (pressed != null)
			pressed.select = true;
		return touchDown((int) x, (int) y);
	}

	public boolean onTouchMove(float x, float y) {
		if (pressed != null)
			pressed.select = pressed.contains((int) x, (int) y);
		return touchMove((int) x, (int) y);
	}

	public boolean onTouchUp(float x, float y) {
		ImageButton b = pressed;
		pressed = null;
		if (b != null) {
			b.select = false;
			if (b.isEnable() && b.contains((int) x, (int) y)) {
				Vector<OnTouchUPListener> ls = b.getListeners();
				for (int i = 0; i < ls.size(); i++) {
					ls.elementAt(i).doTouchThreadAction();
					actions.addElement(ls.elementAt(i));
				}
			}
		}
		return touchUp((int) x, (int) y);
	}

	public boolean keyRelease(int keyCode) {
		return keyUp(keyCode);
	}
}
