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
 * About the game: rows 6-9 of the message table 1a000000, on a screen of its own; its back
 * button returns to the main menu.
 */
public class About extends Container {
	private static final int FIRST_ROW = 6;
	private static final int ROWS = 4;
	private Image back;
	private Image[] text = new Image[ROWS];
	private int left, top;

	public About() {
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4b00000b) + ".png");
		left = (854 - back.getWidth()) / 2;
		top = (480 - back.getHeight()) / 2;
		int t = Table.findData(Integer.toHexString(0x1a000000));
		for (int i = 0; i < ROWS; i++)
			text[i] = TextImage.CreateTextImage(Table.getString(t, FIRST_ROW + i, 0), 24, TextImage.TEX_WHITE);
		ImageButton ret = new ImageButton("assets/png/" + Integer.toHexString(0x200000d) + ".png");
		ret.setPosition(left + back.getWidth() - ret.getWidth() - 20, top + 20);
		ret.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				MartiaArsLegendView.changeScreen(new MainMenu());
			}
		});
		addContent(ret);
	}

	@Override
	protected void update() {
	}

	@Override
	protected void paint(Graphics g) {
		g.drawImage(back, left, top);
		for (int i = 0; i < text.length; i++) {
			if (text[i] != null)
				g.drawImage(text[i], left + 60, top + 90 + i * 40);
		}
	}

	@Override
	protected void free() {
		back.dispose();
		for (int i = 0; i < text.length; i++) {
			if (text[i] != null)
				text[i].dispose();
		}
	}

	@Override
	protected boolean touchDown(int x, int y) {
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
