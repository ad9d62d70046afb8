/*
 * A centred dialog that charges silver before a paid stage. The constructor builds the background,
 * the price line and two buttons whose listeners do all the work. paint only draws the background
 * and whichever message is current. That message image is swapped when payment fails, so free
 * disposes the current one.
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
 * Asks to pay needMoney of silver to play a paid stage (message row 16 and the price). OK pays
 * and starts the stage, or says the silver is short (row 17); cancel closes the dialog.
 */
public class BuyLevels extends Container {
	private Image back;
	private Image text;
	private int left, top;

	public BuyLevels(final int levelId, final int needMoney) {
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4b00000c) + ".png");
		// Centres the dialog in an 854 by 480 area; paint uses 427, half of 854, to centre the
		// message.
		left = (854 - back.getWidth()) / 2;
		top = (480 - back.getHeight()) / 2;
		final int t = Table.findData(Integer.toHexString(0x1a000000));
		text = TextImage.CreateTextImage(Table.getString(t, 16, 0) + needMoney, 24, TextImage.TEX_WHITE);
		ImageButton ok = new ImageButton("assets/png/" + Integer.toHexString(0x4b00000d) + ".png");
		ok.setPosition(left + 60, top + back.getHeight() - 90);
		ok.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				// A negative amount spends; on a false result the stage is not started and only
				// the message changes.
				if (MartiaArsLegendView.addMoney(-needMoney)) {
					MartiaArsLegendView.removeDialog();
					// Every screen is removed before the shared stage screen is reused with the
					// new level.
					MartiaArsLegendView.removeAllScreen();
					// Cleared so that CheckPoint.win does not write the hero flag for this stage.
					CheckPoint.hero = false;
					MartiaArsLegendView.cp.setLevelIndex(levelId);
					MartiaArsLegendView.changeScreen(MartiaArsLegendView.cp);
				} else {
					// The old image is disposed before it is replaced, since free only reaches the
					// current one.
					text.dispose();
					text = TextImage.CreateTextImage(Table.getString(t, 17, 0), 24, TextImage.TEX_WHITE);
				}
			}
		});
		addContent(ok);
		ImageButton cancel = new ImageButton("assets/png/" + Integer.toHexString(0x4b00000e) + ".png");
		cancel.setPosition(left + back.getWidth() - cancel.getWidth() - 60, top + back.getHeight() - 90);
		cancel.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				MartiaArsLegendView.removeDialog();
			}
		});
		addContent(cancel);
	}

	@Override
	protected void update() {
	}

	@Override
	protected void paint(Graphics g) {
		g.drawImage(back, left, top);
		// Drawn 100 pixels below the dialog's top, centred on x 427.
		g.drawImage(text, 427 - text.getWidth() / 2, top + 100);
	}

	@Override
	protected void free() {
		back.dispose();
		text.dispose();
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
