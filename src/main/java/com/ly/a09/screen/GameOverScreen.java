/*
 * Plays a one-shot game-over animation. Once the animation ends, update adds buttons to revive
 * through payment, return to the level map or restart. update advances the animation and builds
 * these buttons exactly once; paint draws the sprite and, after that point, a text image. The
 * revive button starts a payment with index 7, and paySuccess either revives the roles or
 * re-enables the button.
 */
package com.ly.a09.screen;

import android.os.Message;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.ly.a09.levelanalytic.SpriteX;
import com.ly.a09.pay.PaySuccess;
import com.ly.a09.pyy.Util;
import com.ly.a09.tool.Cache;
import com.ly.a09.tool.SL;
import com.ly.a09.tool.Table;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;
import com.telmevel.mt.MartialArtsLegendActivity;

public class GameOverScreen extends Container implements PaySuccess
{
	private SpriteX spx;
	private Image text;
	/**
	 * Set once the animation finishes. It stops the buttons from being built twice and makes paint
	 * show the text.
	 */
	private boolean open;
	public GameOverScreen(){
		int date_index=Table.findData(Integer.toHexString(0x15000000));
		String spx_name="sprite/"+Integer.toHexString(Table.getData(date_index, 6, 1))+".sprite";
		String img_name="assets/png/"+Integer.toHexString(Table.getData(date_index, 6, 0))+".png";
		spx=new SpriteX(Cache.loadSprCach(spx_name, img_name));
		// Set to not cycle so Endcycle can become true and end the wait.
		spx.setCycle(false);
		text=Image.createImage("assets/png/"+Integer.toHexString(0x02000022)+".png");
	}
	
	@Override
	protected void update() {
		if(open==false){
			spx.update();
			if(spx.Endcycle){
				open=true;
				// Buttons are created only here, so nothing responds to touches while the
				// animation plays.
				ImageButton fuhuo=new ImageButton("assets/png/"+Integer.toHexString(0x020000CC)+".png");
				fuhuo.setPosition(91, 333);
				fuhuo.setName("fuhuo");
				fuhuo.addOnTouchUPListener(new OnTouchUPListener() {
					
					@Override
					public void doTouchThreadAction() {
						MartialArtsLegendActivity.m_nPayIdx = 7;
						MartialArtsLegendActivity.paySuccess=GameOverScreen.this;
						Message msg = new Message();
						msg.what = 0;
						MartialArtsLegendActivity.sendMessage(msg);
					}
					
					@Override
					public void doAction() {
						// Disabled on release to block repeat payment requests. paySuccess enables
						// it again if the payment fails.
						getContent("fuhuo").setEnlable(false);
					}
				});
				addContent(fuhuo);
				ImageButton levelmap=new ImageButton("assets/png/"+Integer.toHexString(0x02000021)+".png");
				levelmap.setPosition(321, 333);
				levelmap.addOnTouchUPListener(new OnTouchUPListener() {
					
					@Override
					public void doTouchThreadAction() {
						
					}
					
					@Override
					public void doAction() {
						MartiaArsLegendView.removeAllScreen();
						Cache.freeAllEmpty();
						MartiaArsLegendView.changeScreen(
								new BigMap(0x16000000));
					}
				});
				addContent(levelmap);		
				ImageButton restart=new ImageButton("assets/png/"+Integer.toHexString(0x02000025)+".png");
				restart.setPosition(556, 333);
				restart.addOnTouchUPListener(new OnTouchUPListener() {
					
					@Override
					public void doTouchThreadAction() {
						
					}
					
					@Override
					public void doAction() {
						MartiaArsLegendView.removeAllScreen();
						MartiaArsLegendView.cp.setRestart();
					}
				});
				addContent(restart);		
				ImageButton commitScore = new ImageButton("assets/png/"
						+ Integer.toHexString(0x4A00004C) + ".png");
				commitScore.setPosition(674,80);
				commitScore.addOnTouchUPListener(new OnTouchUPListener() {
					
					@Override
					public void doTouchThreadAction() {
						// Adds 1 for each "complete" flag and 5 for each "hero" flag over slots 0
						// to 59, so the total ranges from 0 to 360. Three completions and one hero
						// give 8.
						int score=0;
						for (int a = 0; a < 60; a++) {
							boolean flag=SL.readBoolean("complete"+a, false);
							if(flag){
								score++;
							}
							boolean flag2=SL.readBoolean("hero"+a, false);
							if(flag2){
								score+=5;
							}
						}
					}
					
					@Override
					public void doAction() {
					}
				});
			}
		}
	}

	@Override
	protected void paint(Graphics g) {
		spx.setPosition(427, 240);
		spx.paint(g);
		if(open){
			// Centers the text horizontally on x 427, with its bottom edge at the sprite's y of
			// 240.
			g.drawImage(text, 427-text.getWidth()/2, 240-text.getHeight());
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
	protected void free() {
		if(spx!=null){
			// The sprite is released through Cache, while the text image was created directly and
			// is disposed here.
			Cache.freeSprCach(spx, true);
			spx=null;
		}
		if(text!=null){
			text.dispose();
			text=null;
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
		if(bSuccess){
			switch(nPayIdx){
				case 7://复活
					for(int a=0;a<MartiaArsLegendView.rowindex;a++)
					{
						MartiaArsLegendView.role[a].reSetRole();
						MartiaArsLegendView.role[a].reLive();
					}
					MartiaArsLegendView.removeAllScreen();
					MartiaArsLegendView.cp.setPause(false);
					Util.savePackData();
					break;
			}
		}else{
			// On failure the revive button is enabled again so the player can retry.
			getContent("fuhuo").setEnlable(true);
		}
	}

}
