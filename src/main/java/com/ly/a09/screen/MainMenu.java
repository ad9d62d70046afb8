/*
 * Builds the title screen. The constructor clears the in-game flag, starts menu music, loads the
 * background and the sound and music icons, and adds five image buttons. Each button's listener
 * either changes screen or sends the activity a message. paint and touchDown draw the sound and
 * music icons and toggle their pause state, and free disposes the loaded images. The start
 * button's two callbacks share pbarDialog: the first shows a loading dialog, and the second loads
 * or initialises saved data and then dismisses it.
 */
package com.ly.a09.screen;

import android.app.ProgressDialog;
import android.os.Message;

import cn.cmgame.billing.api.GameInterface;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.ly.a09.levelanalytic.SpriteX;
import com.ly.a09.pyy.Util;
import com.ly.a09.tool.SL;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;
import com.telmevel.mt.MartialArtsLegendActivity;

public class MainMenu extends Container{
	private Image back;
	private Image musicon;
	private Image musicoff;
	private Image soundon;
	private Image soundoff;
	int index;
	public MainMenu() {
		MartiaArsLegendView.ingame=false;
		MartiaArsLegendView.setMusic(0x3000004);
		back = Image.createImage("assets/png/" + Integer.toHexString(0x4b000005)
				+ ".png");
		ImageButton stargame = new ImageButton("assets/png/"+Integer.toHexString(0x4b000000)+".png");
		stargame.setPosition(12,124);
		// The loading dialog opens only when none is showing, so repeated presses do not stack
		// dialogs. doAction later dismisses it and clears the field, so the next press creates a
		// fresh one.
		stargame.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				if(pbarDialog==null){
					pbarDialog=ProgressDialog.show(MartialArtsLegendActivity.act, null,
							"加载中 ...请稍等  ... ", true);
				}
	
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.ingame=true;
				// There are three paths. If a save exists and finished writing, the stored pack
				// and role data are reloaded and the map opens. If a save exists but did not
				// finish, the opening flags are written again and the data is reinitialised before
				// the same map opens. If there is no save, storage is wiped and play starts on cp
				// with teaching mode off.
				if (SL.readBoolean("first", false)) {//存过档（退过游戏）
					if(SL.readBoolean("saveover", false)){//存档自动保存完毕
						Util.readPackData();//读取背包物品
						MartiaArsLegendView.pack.getPackGoods();
						Util.getRoleData();
						MartiaArsLegendView.changeScreen(new BigMap(
								0x16000000));
					}else{
						// initData rebuilds the starting data. removeAllScreen and
						// releaseResCurrent then clear the old screens and resources before BigMap
						// is shown.
						SL.writeBoolean("open0", true);
						SL.writeBoolean("biglevel0", true);
						Util.initData();
						MartiaArsLegendView.pack.getPackGoods();
						Util.getRoleData();
						MartiaArsLegendView.removeAllScreen();
						MartiaArsLegendView.releaseResCurrent();
						MartiaArsLegendView.changeScreen(new BigMap(
								0x16000000));
					}
					
					
				} else {//第一次玩，初始化记录数据
                    // removeAll clears every stored value before the opening flags are written, so
                    // nothing from an earlier run carries into the new game.
                    SL.removeAll();
					SL.writeBoolean("open0", true);
					SL.writeBoolean("biglevel0", true);
					Util.initData();
					Util.getRoleData();
					MartiaArsLegendView.removeAllScreen();
					MartiaArsLegendView.releaseResCurrent();
					MartiaArsLegendView.cp.setTeachingModel(false);
					MartiaArsLegendView.changeScreen(MartiaArsLegendView.cp);
				}
				// This runs after whichever branch was taken, so the dialog from
				// doTouchThreadAction is always closed and its field cleared.
				pbarDialog.dismiss();
				pbarDialog=null;
			}
		});
		ImageButton help= new ImageButton("assets/png/"+Integer.toHexString(0x4b000009)+".png");
		help.setPosition(39, 219);
		help.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
	
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.changeScreen(new Help(0));
			}
		});
		
		ImageButton moregame= new ImageButton("assets/png/"+Integer.toHexString(0x4b000007)+".png");
		// The button is right-aligned with a 15-pixel margin from x = 854. A 120-pixel-wide image
		// lands at 854 - 120 - 15 = 719.
		moregame.setPosition(854-moregame.getWidth()-15, 416);
		moregame.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				GameInterface.viewMoreGames(MartialArtsLegendActivity.act);
			}
			
			@Override
			public void doAction() {
			}
		});
		
		ImageButton exit= new ImageButton("assets/png/"+Integer.toHexString(0x4b000006)+".png");
		exit.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
				Message msg = new Message();
				msg.what=1;//结束游戏
				MartialArtsLegendActivity.sendMessage(msg);

			}
			
			@Override
			public void doAction() {
			}
		});
		
		exit.setPosition(185, 389);
		
		ImageButton about=new ImageButton("assets/png/"+Integer.toHexString(0x4b000008)+".png");
		about.setPosition(88, 301);
		about.addOnTouchUPListener(new OnTouchUPListener() {
		
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.changeScreen(new About());
			}
		});
		
		
		addContent(stargame);
		addContent(help);
		addContent(moregame);
		addContent(exit);
		addContent(about);
		musicon = Image.createImage("assets/png/"+Integer.toHexString(0x4b000001)+".png");
		musicoff = Image.createImage("assets/png/"+Integer.toHexString(0x4b000002)+".png");

	    soundon = Image.createImage("assets/png/"+Integer.toHexString(0x4b000003)+".png");
		soundoff = Image.createImage("assets/png/"+Integer.toHexString(0x4b000004)+".png");

	}

	@Override
	protected void update() {

	}

	@Override
	protected void paint(Graphics g) {
		g.drawImage(back, 0, 0);
		
		// Paused icons are drawn 3 pixels right and down of the active ones. A muted sound icon
		// appears at (23, 409).
		if (MartiaArsLegendView.sound.getPause())
			g.drawImage(soundoff, 20 + 3, 406 + 3);
		else
			g.drawImage(soundon, 20, 406);
		if (MartiaArsLegendView.music.getPause())
			g.drawImage(musicoff, 97 + 3, 406 + 3);
		else
			g.drawImage(musicon, 97, 406);
	}

	@Override
	protected boolean touchDown(int x, int y) {
		
		// Both hit tests use the size of the 'on' image at the unshifted position, with a 1×1 box
		// for the touch point.
		if (Util.isWithCollision(20, 406, soundon.getWidth(),
				soundon.getHeight(), x, y, 1, 1))
			MartiaArsLegendView.sound.pause(!MartiaArsLegendView.sound
					.getPause());
		if (Util.isWithCollision(97, 406, musicon.getWidth(),
				musicon.getHeight(), x, y, 1, 1)) {
			MartiaArsLegendView.music.pause(!MartiaArsLegendView.music
					.getPause());
			// Unpausing music also calls startMusic, so playback resumes rather than only clearing
			// the flag.
			if (!MartiaArsLegendView.music.getPause())
				MartiaArsLegendView.startMusic();
		}
		return false;
	}

	@Override
	protected void free() {
		
		// Each image is disposed and nulled, so a second call to free skips it.
		if (back != null) {
			back.dispose();
			back = null;
		}
		
		if (musicon != null) {
			musicon.dispose();
			musicon = null;
		}
		if (musicoff != null) {
			musicoff.dispose();
			musicoff = null;
		}
		if (soundon != null) {
			soundon.dispose();
			soundon = null;
		}
		if (soundoff != null) {
			soundoff.dispose();
			soundoff = null;
		}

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
	/**
	 * Shared by the start button's two callbacks. Null means no loading dialog is showing.
	 */
	ProgressDialog pbarDialog;
}
