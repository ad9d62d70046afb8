/*
 * Lays out four product buttons in a row and a close button; each product button opens a BuyScreen
 * dialog of its own type. update rebuilds the purse text only when silver or gold differ from the
 * last values drawn. That keeps the text current while a dialog changes the money, without making
 * a new image every frame. paint skips the purse until the first update has made it.
 */
package com.ly.a09.screen;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.milerix.android.framework.TextImage;
import com.ly.a09.pyy.Util;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * The treasure house (藏宝阁) over the big map: the four silver and gold packs sold for real
 * money, each opening its payment panel (BuyScreen) as a dialog, and the purse.
 */
public class PreciousStore extends Container {
	/**
	 * The order matters: item i uses the button image 0x4a000058 + i and sits at x 120 + i * 160.
	 */
	private static final int[] ITEMS = { BuyScreen.BUY8000SILVER, BuyScreen.BUY30GOLD, BuyScreen.BUY70GOLD,
			BuyScreen.BUY150GOLD };
	private Image back;
	private Image money;
	/**
	 * Starting at -1 forces the first update to build the purse text, as long as neither amount is
	 * -1.
	 */
	private int shownMoney = -1, shownMoney2 = -1;

	public PreciousStore() {
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4a000052) + ".png");
		for (int i = 0; i < ITEMS.length; i++) {
			// Copied to a final local so each listener keeps its own type.
			final int type = ITEMS[i];
			ImageButton item = new ImageButton("assets/png/" + Integer.toHexString(0x4a000058 + i) + ".png");
			// Buttons sit at x 120, 280, 440 and 600, all at y 200.
			item.setPosition(120 + i * 160, 200);
			item.addOnTouchUPListener(new OnTouchUPListener() {
				@Override
				public void doTouchThreadAction() {
				}

				@Override
				public void doAction() {
					MartiaArsLegendView.showDiaLog(new BuyScreen(type));
				}
			});
			addContent(item);
		}
		ImageButton close = new ImageButton("assets/png/" + Integer.toHexString(0x200000d) + ".png");
		close.setPosition(714, 20);
		close.addOnTouchUPListener(new OnTouchUPListener() {
			@Override
			public void doTouchThreadAction() {
			}

			@Override
			public void doAction() {
				Util.savePackData();
				MartiaArsLegendView.removeScreen("preciousstore");
			}
		});
		addContent(close);
	}

	/** The purse as shown follows what payments add. */
	@Override
	protected void update() {
		// Comparing both amounts means a text image is made only on a change, not every frame.
		if (MartiaArsLegendView.money != shownMoney || MartiaArsLegendView.money2 != shownMoney2) {
			shownMoney = MartiaArsLegendView.money;
			shownMoney2 = MartiaArsLegendView.money2;
			if (money != null)
				money.dispose();
			money = TextImage.CreateTextImage("银两 " + MartiaArsLegendView.money + "  元宝 " + MartiaArsLegendView.money2, 24,
					TextImage.TEX_WHITE);
		}
	}

	@Override
	protected void paint(Graphics g) {
		g.drawImage(back, 0, 0);
		// money stays null until the first update, so a frame painted before it shows no purse.
		if (money != null)
			g.drawImage(money, 40, 40);
	}

	@Override
	protected void free() {
		back.dispose();
		// The null check covers a screen freed before any update ran.
		if (money != null)
			money.dispose();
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
