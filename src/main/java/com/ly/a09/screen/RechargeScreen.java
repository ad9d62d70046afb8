/*
 * Shows the recharge screen. An opening sprite plays once; when its cycle ends, update adds a
 * close button and four purchase buttons placed on the content sprite's collision boxes. Each
 * purchase button stores a payment index and this screen as the callback on
 * MartialArtsLegendActivity, then asks the activity to pay with a what = 0 message. When the
 * activity calls paySuccess, a successful payment adds both currencies for that index, saves pack
 * data, and calls setEnlable(true) on the matching button, found by name.
 */
package com.ly.a09.screen;

import android.os.Message;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.ly.a09.levelanalytic.SpriteX;
import com.ly.a09.pay.PaySuccess;
import com.ly.a09.pyy.Util;
import com.ly.a09.tool.Cache;
import com.ly.a09.tool.Table;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;
import com.telmevel.mt.MartialArtsLegendActivity;

public class RechargeScreen extends Container implements PaySuccess {

	private SpriteX back;
	private SpriteX content;
	private boolean open;
	/**
	 * Both price images are created by field initialisers, which run before the constructor body.
	 * They are disposed together in free.
	 */
	private Image price = Image.createImage("assets/png/price.png");
	private Image price1 = Image.createImage("assets/png/price2.png");
	public RechargeScreen() {

		int date_index = Table.findData(Integer.toHexString(0));
		String s = "sprite/"
				+ Integer.toHexString(Table.getData(date_index, 2, 1)) + ".sprite";
		String s1 = "assets/png/"
				+ Integer.toHexString(Table.getData(date_index, 2, 0)) + ".png";
		// Both sprites come from table entries: column 1 of the given row names the sprite file,
		// and column 0 names its image.
		back = new SpriteX(Cache.loadSprCach(s, s1));
		// Playing the opening only once lets Endcycle become true, which is the condition update
		// waits for.
		back.setCycle(false);
		back.setPosition(427, 240);

		date_index = Table.findData(Integer.toHexString(0x15000000));
		s = "sprite/" + Integer.toHexString(Table.getData(date_index, 1, 1))
				+ ".sprite";
		s1 = "assets/png/" + Integer.toHexString(Table.getData(date_index, 1, 0))
				+ ".png";
		content = new SpriteX(Cache.loadSprCach(s, s1));
		// Action 22 of the content sprite supplies the collision boxes that position the buy
		// buttons.
		content.setAction(22);
		content.setPosition(443 - 6, 240 + 15);
	}

	@Override
	protected void update() {

		// This runs until the opening ends. Setting open to true makes the button creation below
		// happen only once.
		if (open == false) {
			back.update();
			if (back.Endcycle) {
				open = true;
				// Inside this block, the name back refers to this close button, not to the sprite
				// field.
				ImageButton back = new ImageButton("assets/png/"
						+ Integer.toHexString(0x200000d) + ".png");
				back.setPosition(714, 60);
				back.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
					}

					@Override
					public void doAction() {
						MartiaArsLegendView.removeAllScreen();
					}
				});
				addContent(back);
				ImageButton buy10 = new ImageButton("assets/png/"
						+ Integer.toHexString(0x20000ac) + ".png");
				// The buttons use collision boxes 0, 1, 2 and 4 of content; box 3 is not used.
				buy10.setPosition(content.getCollidesX(0),
						content.getCollidesY(0));
				buy10.setName("buy10");
				buy10.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
					}

					@Override
					public void doAction() {
						System.out.println("ChannelConst.PAY_IDX3;");
						// Button-to-index map: buy10 is 3, buy50 is 4, buy120 is 5 and buy8000 is
						// 2. paySuccess switches on the same numbers.
						MartialArtsLegendActivity.m_nPayIdx = 3;
						// Registering this screen as the callback is what routes the activity's
						// result to paySuccess below.
						MartialArtsLegendActivity.paySuccess = RechargeScreen.this;
						Message msg = new Message();
						msg.what=0;//支付
						MartialArtsLegendActivity.sendMessage(msg);
					}
				});
				addContent(buy10);

				ImageButton buy50 = new ImageButton("assets/png/"
						+ Integer.toHexString(0x20000ac) + ".png");
				buy50.setName("buy50");
				buy50.setPosition(content.getCollidesX(1),
						content.getCollidesY(1));
				buy50.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
					}

					@Override
					public void doAction() {
						System.out.println("ChannelConst.PAY_IDX4;");
						MartialArtsLegendActivity.m_nPayIdx = 4;
						MartialArtsLegendActivity.paySuccess = RechargeScreen.this;
						Message msg = new Message();
						msg.what=0;//支付
						MartialArtsLegendActivity.sendMessage(msg);
					}
				});
				addContent(buy50);

				ImageButton buy120 = new ImageButton("assets/png/"
						+ Integer.toHexString(0x20000ac) + ".png");
				buy120.setName("buy120");
				buy120.setPosition(content.getCollidesX(2),
						content.getCollidesY(2));
				buy120.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
					}

					@Override
					public void doAction() {
						System.out.println("ChannelConst.PAY_IDX5;");
						MartialArtsLegendActivity.m_nPayIdx = 5;
						MartialArtsLegendActivity.paySuccess = RechargeScreen.this;
						Message msg = new Message();
						msg.what=0;//支付
						MartialArtsLegendActivity.sendMessage(msg);
					}
				});
				addContent(buy120);

				ImageButton buy8000 = new ImageButton("assets/png/"
						+ Integer.toHexString(0x20000ab) + ".png");
				buy8000.setName("buy8000");
				buy8000.setPosition(content.getCollidesX(4),
						content.getCollidesY(4));

				buy8000.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
					}

					@Override
					public void doAction() {
						System.out.println("ChannelConst.PAY_IDX2;");
						MartialArtsLegendActivity.m_nPayIdx = 2;
						MartialArtsLegendActivity.paySuccess = RechargeScreen.this;
						Message msg = new Message();
						msg.what=0;//支付
						MartialArtsLegendActivity.sendMessage(msg);
					}
				});
				addContent(buy8000);
			}
		}
	}

	@Override
	protected void paint(Graphics g) {
		back.paint(g);
		// Content appears only once the opening has finished. The price images are drawn last, so
		// they sit above both sprites.
		if (open)
			content.paint(g);
		g.drawImage(price, 120, 200);
		g.drawImage(price1, 300 - 15, 200 - 10);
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
	protected void free() {

		// price1 is released under price's null check, because both are created and cleared
		// together.
		if (price != null) {
			price.dispose();
			price = null;
			price1.dispose();
			price1 = null;
		}

	}

	@Override
	protected boolean keyDown(int keyCode) {
		return false;
	}

	@Override
	protected boolean keyUp(int keyCode) {
		return false;
	}

	@Override
	public void paySuccess(boolean bSuccess, int nPayIdx) {
		// A failed payment, or any index other than 2 to 5, changes nothing.
		if (bSuccess) {
			// Amounts per index as money and money2: 2 gives 500 and 10, 3 gives 2500 and 50, 4
			// gives 3000 and 70, and 5 gives 5000 and 150. For example, a buy10 purchase (index 3)
			// adds 2500 and 50, saves, then looks up the button named buy10.
			switch (nPayIdx) {
			case 2: {
				MartiaArsLegendView.money += 500;
				MartiaArsLegendView.money2 += 10;
				// Saved straight after crediting, so the new totals are stored before the button
				// is touched.
				Util.savePackData();
				ImageButton button8000 = (ImageButton) getContent("buy8000");
				button8000.setEnlable(true);
			}
				break;
			case 3: {
				MartiaArsLegendView.money += 2500;
				MartiaArsLegendView.money2 += 50;
				Util.savePackData();
				ImageButton button10 = (ImageButton) getContent("buy10");
				button10.setEnlable(true);
			}
				break;
			case 4: {
				MartiaArsLegendView.money += 3000;
				MartiaArsLegendView.money2 += 70;
				Util.savePackData();
				ImageButton button50 = (ImageButton) getContent("buy50");
				button50.setEnlable(true);
			}
				break;
			case 5: {
				MartiaArsLegendView.money += 5000;
				MartiaArsLegendView.money2 += 150;
				Util.savePackData();
				ImageButton button120 = (ImageButton) getContent("buy120");
				button120.setEnlable(true);
			}
				break;
			default:

				break;
			}

		}
	}

}
