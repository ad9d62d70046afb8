/*
 * A button drawn at its top-left corner from up to three textures: draw picks the disabled
 * texture, then the pressed one, then the normal one, falling back to the normal image when the
 * chosen one was never set. contains hit-tests against the normal image's size only, and
 * getListeners hands out the live listener vector rather than a copy.
 */
package com.ly.a09.ui;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;

import java.util.Vector;

/**
 * A button drawn from one texture at its top-left position. While pressed it shows the select
 * image, while disabled the enable image, and a disabled button takes no touches.
 */
public class ImageButton {
	private Image image;
	private Image selectImage;
	private Image enableImage;
	private String name;
	private int x, y;
	private boolean enable = true;
	/**
	 * Package-visible so code in this package can set the pressed state; draw only shows it while
	 * the button is enabled.
	 */
	boolean select;
	private Vector<OnTouchUPListener> listeners = new Vector<OnTouchUPListener>();

	public ImageButton(String png) {
		image = Image.createImage(png);
	}

	public ImageButton(String png, String selectPng) {
		this(png);
		setSelectImage(selectPng);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void addOnTouchUPListener(OnTouchUPListener listener) {
		listeners.addElement(listener);
	}

	public void setName(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	public void setEnlable(boolean enable) {
		this.enable = enable;
		// Clearing select here means a button disabled while pressed does not come back showing
		// the select image when enabled again.
		if (!enable)
			select = false;
	}

	boolean isEnable() {
		return enable;
	}

	public void setSelectImage(String png) {
		// Each replacement frees the previous texture first, so calling this repeatedly does not
		// leave older textures allocated; setEnableImage works the same way.
		if (selectImage != null)
			selectImage.dispose();
		selectImage = Image.createImage(png);
	}

	public void setEnableImage(String png) {
		if (enableImage != null)
			enableImage.dispose();
		enableImage = Image.createImage(png);
	}

	public int getWidth() {
		return image.getWidth();
	}

	boolean contains(int px, int py) {
		// Half-open box: at x = 10 with a 100-wide image, px 10 to 109 hits and 110 misses.
		return px >= x && px < x + image.getWidth() && py >= y && py < y + image.getHeight();
	}

	Vector<OnTouchUPListener> getListeners() {
		return listeners;
	}

	void draw(Graphics g) {
		Image img = image;
		// Disabled wins over pressed: a disabled button never shows the select image, even if
		// select is still set.
		if (!enable) {
			if (enableImage != null)
				img = enableImage;
		} else if (select && selectImage != null) {
			img = selectImage;
		}
		g.drawImage(img, x, y);
	}

	void dispose() {
		image.dispose();
		if (selectImage != null)
			selectImage.dispose();
		if (enableImage != null)
			enableImage.dispose();
	}
}
