/*
 * Builds the pause overlay. The constructor adds seven image buttons and loads the background and
 * the sound and music icons. Each button either closes the overlay, clears every screen, opens
 * help, or sends the activity a message. paint and touchDown draw and toggle the sound and music
 * icons the same way the main menu does. update polls two static fields, menu and ispause: when
 * menu is true, the next update saves pack data and replaces every screen with a new MainMenu.
 */
package com.ly.a09.screen;

import android.os.Message;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.ly.a09.levelanalytic.SpriteX;
import com.ly.a09.pyy.Util;
import com.ly.a09.tool.Table;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;
import com.telmevel.mt.MartialArtsLegendActivity;

public class PauseMenu extends Container {


	private  SpriteX spx;
	

	
	private Image back;
	
	private Image exit;

	private Image help;
	private Image  musicon;
	private Image     musicoff;
	private Image		soundon;
	private Image		soundoff;
	/**
	 * Static, so it is shared by every pause screen and outlives them. update consumes it and
	 * resets it to false.
	 */
	public static boolean menu=false;//判断是否返回主菜单
	public static int ispause=0;
	
	public PauseMenu() {
		
		int date_index = Table.findData(Integer.toHexString(0x15000000));
		String s = "sprite/"
				+ Integer.toHexString(Table.getData(date_index, 1, 1)) + ".sprite";
		String s1 = "assets/png/"
				+ Integer.toHexString(Table.getData(date_index, 1, 0)) + ".png";
		
		//初始化暂停按钮
		ImageButton pause = new ImageButton("assets/png/"+Integer.toHexString(0x200001a)+".png");
		pause.setPosition(778, 13);
		pause.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
			}
			
			@Override
			public void doAction() {
				// Resumes the screen underneath, then removes the overlay by its name "pause". The
				// back-to-game button below repeats this exact pair.
				MartiaArsLegendView.currentScreen.setPause(false);
				MartiaArsLegendView.removeScreen("pause");
			}
		});
		addContent(pause);
		
		ImageButton backgame = new ImageButton("assets/button/backgame.png");
		backgame.setPosition(322, 50);
		backgame.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.currentScreen.setPause(false);
				MartiaArsLegendView.removeScreen("pause");
			}
		});
		addContent(backgame);
		
		
		ImageButton restart = new ImageButton("assets/button/restart.png");
		restart.setPosition(322, 120);
		restart.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
			}
			
			@Override
			public void doAction() {
			
				// Restart and level map differ only in the value passed to setflee after all
				// screens are removed: 0 here, and 1 for the level map.
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.cp.setflee(0);
			}
		});
		addContent(restart);
		
		
		ImageButton levelmap = new ImageButton("assets/button/level.png");
		levelmap.setPosition(322, 190);
		levelmap.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.cp.setflee(1);
			}
		});
		addContent(levelmap);
		
		
		ImageButton help = new ImageButton("assets/button/help.png");
		help.setPosition(322, 260);
		help.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
			}
			
			@Override
			public void doAction() {
				// Help opens as a dialog over this overlay with argument 1, whereas the main menu
				// switches to Help(0) as a full screen.
				MartiaArsLegendView.showDiaLog(new Help(1));
			}
		});
		addContent(help);
		
		ImageButton menu = new ImageButton("assets/button/menu.png");
		menu.setPosition(322, 330);
		menu.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
			}
			
			@Override
			public void doAction() {
				// Returning to the main menu is handed to the activity with what = 2. The static
				// menu flag is a second route, handled in update.
				Message msg = new Message();
				msg.what=2;//跳到主菜单
				MartialArtsLegendActivity.sendMessage(msg);
			}
		});
		addContent(menu);
	
		
		ImageButton exit = new ImageButton("assets/button/exit.png");
		exit.setPosition(322, 400);
		exit.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
			}
			
			@Override
			public void doAction() {
				Message msg = new Message();
				msg.what=1;//结束游戏
				MartialArtsLegendActivity.sendMessage(msg);
			}
		});
		addContent(exit);
		musicon = Image.createImage("assets/png/"+Integer.toHexString(0x4b000001)+".png");
		musicoff = Image.createImage("assets/png/"+Integer.toHexString(0x4b000002)+".png");

	    soundon = Image.createImage("assets/png/"+Integer.toHexString(0x4b000003)+".png");
		soundoff = Image.createImage("assets/png/"+Integer.toHexString(0x4b000004)+".png");
		back = Image.createImage("assets/png/"
				+ Integer.toHexString(0x200002c) + ".png");
	}

	@Override
	protected void update() {
		
		// Pack data is saved before the screens are removed and MainMenu replaces them.
		if(menu){
			Util.savePackData();
			MartiaArsLegendView.removeAllScreen();
			MartiaArsLegendView.changeScreen(new MainMenu());
			// The flag is reset only after the switch, so this work runs once for each time menu
			// is set to true.
			menu=false;
		}
		
		// A value of 2 is only logged and reset to 0; other values are left unchanged.
		if(ispause==2){
			System.out.println("ispause==2");
			ispause=0;
		}

}

	@Override
	protected void paint(Graphics g) {

		g.drawImage(back, 0, 0);
		
		
		// Paused icons are drawn 3 pixels right and down of the active position, for example (100,
		// 409) for muted music.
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
	protected void free() {

		
		// Each resource is disposed and nulled, so repeated calls to free skip it.
		if (back != null) {
			back.dispose();
			back = null;
		}
		if (exit != null) {
			exit.dispose();
			exit = null;
		}
		if (help != null) {
			help.dispose();
			help = null;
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
	protected boolean touchDown(int x, int y) {
		
		// Hit boxes use the size of the 'on' icons at the active position, whichever icon is
		// currently drawn.
		if (Util.isWithCollision(20, 406, soundon.getWidth(),
				soundon.getHeight(), x, y, 1, 1))
			MartiaArsLegendView.sound.pause(!MartiaArsLegendView.sound
					.getPause());
		if (Util.isWithCollision(97, 406, musicon.getWidth(),
				musicon.getHeight(), x, y, 1, 1)) {
			MartiaArsLegendView.music.pause(!MartiaArsLegendView.music
					.getPause());
			// Turning music back on calls startMusic so that it plays again.
			if (!MartiaArsLegendView.music.getPause())
				MartiaArsLegendView.startMusic();
		}
		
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
