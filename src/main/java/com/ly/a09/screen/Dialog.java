/*
 * Builds a centred panel with one text line from the message table and an OK button. The
 * constructor loads both images and places everything. paint draws the panel and the text, and the
 * base class then draws the button on top. free disposes only the two images; the button's own
 * image is disposed by the base class in releaseRes.
 */
package com.ly.a09.screen;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.milerix.android.framework.TextImage;
import com.ly.a09.tool.Table;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * A message in a panel, row id of the message table 1a000000, with an OK button that closes it.
 */
public class Dialog extends Container {
	private Image back;
	private Image text;
	private int left, top;

	public Dialog(int id) {
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4b00000c) + ".png");
		// Centres the panel in an 854 by 480 area: a 600 by 300 panel gives left 127 and top 90.
		left = (854 - back.getWidth()) / 2;
		top = (480 - back.getHeight()) / 2;
		int t = Table.findData(Integer.toHexString(0x1a000000));
		text = TextImage.CreateTextImage(Table.getString(t, id, 0), 24, TextImage.TEX_WHITE);
		ImageButton ok = new ImageButton("assets/png/" + Integer.toHexString(0x4b00000d) + ".png");
		// The button is centred on x 427, half of 854, and its top sits 90 pixels above the
		// panel's bottom edge.
		ok.setPosition(427 - ok.getWidth() / 2, top + back.getHeight() - 90);
		ok.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				// This runs from the base class's action queue on the next proc, after update, not
				// on the touch thread.
				MartiaArsLegendView.removeDialog();
			}
		});
		addContent(ok);
	}

	@Override
	protected void update() {
	}

	@Override
	protected void paint(Graphics g) {
		g.drawImage(back, left, top);
		// The text is centred on the same axis as the button, 100 pixels below the panel's top.
		g.drawImage(text, 427 - text.getWidth() / 2, top + 100);
	}

	@Override
	protected void free() {
		back.dispose();
		text.dispose();
	}

	@Override
	protected boolean touchDown(int x, int y) {
		// The base class tracks the button press before calling this; false only reports that the
		// screen did nothing more with the touch.
		return false;
	}

	@Override
	protected boolean touchMove(int x, int y) {
		return false;
	}

	@Override
	protected boolean touchUp(int x, int y) {
		return false;
	}

	@Override
	protected boolean keyDown(int keyCode) {
		return false;
	}

	@Override
	protected boolean keyUp(int keyCode) {
		return false;
	}
}
