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
 * How to play: rows 0-5 of the message table 1a000000. Mode 0 fills the screen over the main
 * menu's place and its back button returns to the main menu; mode 1 is a panel shown as a dialog
 * over the pause menu, and its back button closes it.
 */
public class Help extends Container {
	private int mode;
	private Image back;
	private Image[] text;
	private int left, top;

	public Help(int mode) {
		this(mode, mode == 0 ? 0x4b00000a : 0x4b00000c, 0, 6);
	}

	/** Rows firstRow.. of the message table on the background image png, in the given mode. */
	protected Help(int mode, int png, int firstRow, int rows) {
		this.mode = mode;
		back = Image.createImage("assets/png/" + Integer.toHexString(png) + ".png");
		left = (854 - back.getWidth()) / 2;
		top = (480 - back.getHeight()) / 2;
		int t = Table.findData(Integer.toHexString(0x1a000000));
		text = new Image[rows];
		for (int i = 0; i < rows; i++)
			text[i] = TextImage.CreateTextImage(Table.getString(t, firstRow + i, 0), 24, TextImage.TEX_WHITE);
		ImageButton ret = new ImageButton("assets/png/" + Integer.toHexString(0x200000d) + ".png");
		ret.setPosition(left + back.getWidth() - ret.getWidth() - 20, top + 20);
		ret.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				if (Help.this.mode == 0)
					MartiaArsLegendView.changeScreen(new MainMenu());
				else
					MartiaArsLegendView.removeDialog();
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
