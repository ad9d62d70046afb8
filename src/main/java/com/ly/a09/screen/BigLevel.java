/*
 * Builds and runs one large-level screen of the level map. The constructor reads this level's row
 * from Table, loads its map sprite and marker images, and gives each collision box of the sprite a
 * small level and a state in icontype. update waits for the sprite's opening animation to end,
 * then adds the back, herostate and ingame buttons once and sets isopen. paint then draws a marker
 * per box and, after a start button sets swordtime, plays the sword animation and switches
 * screens. touchDown sets the select that the buttons act on, and paySuccess is the callback that
 * the ingame button registers before it sends a payment message.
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

public class BigLevel extends Container implements PaySuccess{

	private SpriteX spr;				// 关卡地图上的精灵
	private int action;					// 精灵的事件
	private int small_id;				// 关卡地图上一个个小关卡 id
	private Image heroimg;				// 关卡打没过的标志
	private Image boss;					// 关卡的BOSS头像
	private Image bossselect;			// 关卡的BOSS头像选中状态
	private Image fighting;				// 关卡的头像——正在打关卡
	private Image fightover;			// 关卡的头像——已打过关卡
	private Image fightingselect;		// 关卡的头像选中状态——正在打关卡
	private Image fightoverselect;		// 关卡的头像选中状态——已打过关卡
	private Image bossnotopen;			// BOSS关没打开状态
	private int[] heroover;				// 关卡打没过的标志
	private int[] smallLevel;			// 单个关卡对应的索引
	private int[] icontype;				// 单个关卡对应的类型（已过关,正在过关,未过关）
	private int[] line;					// 关卡之间连线
	private int[] onlyid;				// 关键的唯一id
	private int needmoney;				// 关卡购买所需的费用
	/**
	 * Packed id: the top byte selects the data table and the low 24 bits the row. It is also
	 * passed to the sound player.
	 */
	private int index;
	private int x, y;					// 关卡的坐标
	private int select;					// 被选中的关卡
	private SpriteX sword;				// 关卡被选中所需要的剑
	private int smallmax;				// 关卡所拥有的小关卡数
	private int swordtime;				// 关卡播放剑的动画的时间
	private int icon_path;				// 关卡显示用图片的ID
	private int iconselect_path;		// 关卡选中后显示用图片的ID
	private int iconenable_path;		// 关卡没被点亮的显示图片的ID
	/**
	 * Table handle shared by every instance. It is looked up only while it is still 0, so the top
	 * byte of the first constructed level decides the table for all later ones.
	 */
	private static int table_index;
	/**
	 * False until the map sprite's opening animation ends. update then builds the buttons once,
	 * and paint starts drawing markers.
	 */
	private boolean isopen;
	
	public BigLevel(int index){
		
		this.index = index;
		// For index 0x0B000003 the key is Integer.toHexString(0x0B000000) = "b000000" and the row
		// is 3.
		if (table_index==0) {
			table_index = Table.findData(Integer.toHexString((index>>24)<<24));
		}
		// Columns 1 to 10 of the row supply the image IDs, the map position, small_id, the sprite
		// row, the action and the cost.
		needmoney = Table.getData(table_index,0xffffff&index,10);
		
		smallmax = Table.getData(table_index,0xffffff&index,9);
		icon_path = Table.getData(table_index,0xffffff&index,1);
		iconselect_path = Table.getData(table_index,0xffffff&index,2);
		iconenable_path = Table.getData(table_index,0xffffff&index,3);
		x = Table.getData(table_index,0xffffff&index,4);
		y = Table.getData(table_index,0xffffff&index,5);
		small_id = Table.getData(table_index,0xffffff&index,6);
		
		// A -1 sprite entry falls back to row 2. The entry is packed like index, so its top byte
		// picks a second table whose columns 1 and 0 name the .sprite and .png files.
		int spr_index = Table.getData(table_index,0xffffff&index,7);
		if(spr_index==-1){
			spr_index = 2;
		}
		int date_index = Table.findData(Integer.toHexString((spr_index>>24)<<24));
		String spx_name = "sprite/" + Integer.toHexString(Table.getData(date_index, 0xffffff&spr_index, 1)) + ".sprite";
		String img_name = "assets/png/" + Integer.toHexString(Table.getData(date_index, 0xffffff&spr_index, 0)) + ".png";
		spr = new SpriteX(Cache.loadSprCach(spx_name, img_name));

		action = Table.getData(table_index, 0xffffff&index, 8);
		spr.setAction(action);
		// All per-box arrays are sized by the collision count taken with action set, so slot i
		// matches collision box i in paint and touchDown.
		heroover = new int[spr.getUICollidesCount()];
		smallLevel = new int[spr.getUICollidesCount()];
		icontype = new int[spr.getUICollidesCount()];
		onlyid = new int[spr.getUICollidesCount()];
		line = new int[spr.getUICollidesCount()];
		int leveldata_index = Table.findData(Integer.toHexString(0xC000000));
		// For each box i, rows 0 to 55 of table 0xC000000 are scanned for the row whose column 1
		// equals small_id and column 2 equals i. With no match the slot keeps 0 in every array, so
		// its box draws nothing and cannot be selected.
		for(int i=0;i<smallLevel.length;i++){

			for (int j=0;j<56;j++) {
				if(Table.getData(leveldata_index,j,1)==small_id&&Table.getData(leveldata_index,j, 2)==i){
					smallLevel[i] = 0xC000000+j;
					onlyid[i] = Table.getData(leveldata_index,j, 3);
					// State codes: 3 when column 15 is 1 and the open flag is set, 2 when open but
					// not complete, 1 when open and complete, -1 when not open but column 15 is 1,
					// and otherwise 0.
					if(SL.readBoolean("open"+onlyid[i], false)){
						if(SL.readBoolean("hero"+onlyid[i], false)){
							heroover[i] = 1;
						}
						if(Table.getData(leveldata_index,j, 15)==1){
							icontype[i] = 3;
						}else if(!SL.readBoolean("complete"+onlyid[i], false)){
							icontype[i] = 2;
						}else{
							icontype[i] = 1;
						}
					}else if(Table.getData(leveldata_index,j, 15)==1){
						icontype[i] = -1;
					}
					// This runs after the state checks, so a level with a cost, or a row whose
					// column 9 is 1, is always shown and selectable as 1, even over -1.
					if(needmoney > 0 || Table.getData(leveldata_index,j, 9)==1){
						icontype[i] = 1;
					}
					// Only the first matching row is used.
					break;
				}
			}
		}
		// These marker images are the same for every small_id.
		heroimg = Image.createImage("assets/png/" + Integer.toHexString(0x4A000034) + ".png");
		fighting = Image.createImage("assets/png/" + Integer.toHexString(0x4A000003) + ".png");
		fightover = Image.createImage("assets/png/" + Integer.toHexString(0x4A000007) + ".png");
		fightingselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A000004) + ".png");
		fightoverselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A000002) + ".png");
		// Boss images depend on small_id. The default case loads no not-open image, so the null
		// check in paint skips -1 markers there.
		switch (small_id) {
		case 0:
			boss = Image.createImage("assets/png/" + Integer.toHexString(0x4A000039) + ".png");
			bossselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A00003A) + ".png");
			bossnotopen = Image.createImage("assets/png/" + Integer.toHexString(0x4A000038) + ".png");
			break;
		case 1:
			boss = Image.createImage("assets/png/" + Integer.toHexString(0x4A000036) + ".png");
			bossselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A000037) + ".png");
			bossnotopen = Image.createImage("assets/png/" + Integer.toHexString(0x4A000035) + ".png");
			break;
		case 2:
			boss = Image.createImage("assets/png/" + Integer.toHexString(0x4A00003F) + ".png");
			bossselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A000040) + ".png");
			bossnotopen = Image.createImage("assets/png/" + Integer.toHexString(0x4A00003E) + ".png");
			break;
		case 4:
			boss = Image.createImage("assets/png/" + Integer.toHexString(0x4A000045) + ".png");
			bossselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A000046) + ".png");
			bossnotopen = Image.createImage("assets/png/" + Integer.toHexString(0x4A000044) + ".png");
			break;
		case 6:
			boss = Image.createImage("assets/png/" + Integer.toHexString(0x4A000042) + ".png");
			bossselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A000043) + ".png");
			bossnotopen = Image.createImage("assets/png/" + Integer.toHexString(0x4A000041) + ".png");
			break;
		case 7:
			boss = Image.createImage("assets/png/" + Integer.toHexString(0x4A00003C) + ".png");
			bossselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A00003D) + ".png");
			bossnotopen = Image.createImage("assets/png/" + Integer.toHexString(0x4A00003B) + ".png");
			break;
		default:
			boss = Image.createImage("assets/png/" + Integer.toHexString(0x4A000005) + ".png");
			bossselect = Image.createImage("assets/png/" + Integer.toHexString(0x4A000006) + ".png");
			break;
		}
		// The sprite returns to action 0 until update sees its cycle end. Only after isopen is set
		// does paint switch it to the stored action.
		spr.setAction(0);
		sword = new SpriteX(Cache.loadSprCach("sprite/" + Integer.toHexString(0x1000035) + ".sprite", "assets/png/" + Integer.toHexString(0x200008B) + ".png"));
		// The sword does not loop, so the end of its cycle paces the swordtime countdown in paint.
		sword.setDelay(32);
		sword.setCycle(false);
	}

	/**
	 * 获得购买小关卡的所需金额
	 */
	public int getMoney(){
		return needmoney;
	}
	
	/**
	 * 获得该大关下的小关卡数量
	 */
	public int getSmallMax(){
		return smallmax;
	}
	
	/**
	 * 获得该大关在地图上的横坐标
	 */
	public int getX(){
		return x;
	}
	/**
	 * 获得该大关在地图上的纵坐标
	 */
	public int getY(){
		return y;
	}

	/**
	 * 绘制大关卡（主要指不可见的各种碰撞块和相关小关卡标志）
	 */
	@Override
	public void paint(Graphics g) {
		// Before isopen only the sprite's opening animation is drawn, with no markers.
		if(isopen)
			spr.setAction(action);
		spr.update();
		spr.setPosition(427, 240);
		spr.paint(g);
		if(isopen)
			for(int i=0;i<icontype.length;i++){
				// Each marker is centred on its box: x = boxX - (imageWidth/2 - boxWidth/2). A box
				// at x 100, width 40, with a 60-wide image gives 100 - (30 - 20) = 90, so both
				// centres sit at 120. y is computed the same way.
				if(icontype[i]==-1){
					if(bossnotopen != null)
						g.drawImage(bossnotopen,spr.getCollidesX(i)-(bossnotopen.getWidth()/2- spr.getCollidesWidth(i)/2),//图片显示的位置(绘点)
								spr.getCollidesY(i)-(bossnotopen.getHeight()/2-spr.getCollidesHeight(i)/2));
				}else if(icontype[i]==1){
					// The selected box uses the select variant of its image.
					if(select == i)
						g.drawImage(fightoverselect,spr.getCollidesX(i)-(fightoverselect.getWidth()/2- spr.getCollidesWidth(i)/2),//图片显示的位置(绘点)
								spr.getCollidesY(i)-(fightoverselect.getHeight()/2-spr.getCollidesHeight(i)/2));
					else
						g.drawImage(fightover,spr.getCollidesX(i)-(fightover.getWidth()/2- spr.getCollidesWidth(i)/2),//图片显示的位置(绘点)
							spr.getCollidesY(i)-(fightover.getHeight()/2-spr.getCollidesHeight(i)/2));
				}else if(icontype[i]==2){
					if(select == i)
						g.drawImage(fightingselect,spr.getCollidesX(i)-(fightingselect.getWidth()/2- spr.getCollidesWidth(i)/2),//图片显示的位置(绘点)
								spr.getCollidesY(i)-(fightingselect.getHeight()/2-spr.getCollidesHeight(i)/2));
					else
						g.drawImage(fighting,spr.getCollidesX(i)-(fighting.getWidth()/2- spr.getCollidesWidth(i)/2),//图片显示的位置(绘点)
							spr.getCollidesY(i)-(fighting.getHeight()/2-spr.getCollidesHeight(i)/2));
				}else if(icontype[i]==3){
					if(select == i)
						g.drawImage(bossselect,spr.getCollidesX(i)-(bossselect.getWidth()/2- spr.getCollidesWidth(i)/2),//图片显示的位置(绘点)
								spr.getCollidesY(i)-(bossselect.getHeight()/2-spr.getCollidesHeight(i)/2));
					else
						g.drawImage(boss,spr.getCollidesX(i)-(boss.getWidth()/2- spr.getCollidesWidth(i)/2),//图片显示的位置(绘点)
							spr.getCollidesY(i)-(boss.getHeight()/2-spr.getCollidesHeight(i)/2));
				}
				// The hero mark is aligned to the bottom-right corner of the box and is drawn over
				// whichever state image is shown.
				if(heroover[i]==1)
				g.drawImage(heroimg,spr.getCollidesX(i)+spr.getCollidesWidth(i)-heroimg.getWidth(),//图片显示的位置(绘点)
						spr.getCollidesY(i)+spr.getCollidesHeight(i)-heroimg.getHeight());
			}
		// A start button sets swordtime to 30. It drops by one on each paint where the sword
		// reports a finished cycle. At zero the screen stack is cleared, smallLevel[select] is
		// handed to MartiaArsLegendView.cp, and the screen is changed.
		if(swordtime>0){
			sword.setPosition(spr.getCollidesX(select)+38,spr.getCollidesY(select)+38);
			sword.update();
			sword.paint(g);
			if(sword.Endcycle){
				swordtime--;
				if(swordtime<=0){
					MartiaArsLegendView.removeAllScreen();
					MartiaArsLegendView.releaseResCurrent();
					MartiaArsLegendView.cp.setLevelIndex(smallLevel[select]);
					MartiaArsLegendView.changeScreen(MartiaArsLegendView.cp);
				}
			}
		}
	}

	/**
	 * 获得该大关的选关地图图片ID
	 */
	public int getIconPath(){
		return icon_path;
	}
	
	/**
	 * 获得该大关选中后的选关地图图片ID
	 */
	public int getIconSelectPath(){
		return iconselect_path;
	}
	/**
	 * 获得该大关没解开时的选关地图图片ID
	 */
	public int getIconEnablePath(){
		return iconenable_path;
	}
	/**
	 * 获得小关卡id
	 */
	public int getSmallId(){
		return small_id;
	}

	/**
	 * 大关卡的释放
	 */
	@Override
	public void free() {
		// Each resource is released and nulled behind a null check, so calling free twice does no
		// harm. paint and update use spr afterwards without checks, so they must not run after
		// free.
		if(bossselect != null){
			bossselect.dispose();
			bossselect = null;
		}
		if(boss != null){
			boss.dispose();
			boss = null;
		}
		if(sword != null){
			Cache.freeSprCach(sword, true);
			sword = null;
		}
		if(spr != null){
			Cache.freeSprCach(spr, true);
			spr = null;
		}
		if(fightover != null){
			fightover.dispose();
			fightover = null;
		}
		if(fighting != null){
			fighting.dispose();
			fighting = null;
		}
		if(heroimg != null){
			heroimg.dispose();
			heroimg = null;
		}
		if(fightingselect != null){
			fightingselect.dispose();
			fightingselect = null;
		}
		if(fightoverselect != null){
			fightoverselect.dispose();
			fightoverselect = null;
		}
		if(bossnotopen!=null){
			bossnotopen.dispose();
			bossnotopen = null;
		}
	}

	@Override
	protected void update() {
		// No buttons exist until the opening cycle ends. Once they are built, isopen keeps this
		// branch from adding them again.
		if(!isopen){
			if(spr.Endcycle){
				ImageButton back = new ImageButton("assets/png/" + Integer.toHexString(0x200000D) + ".png");
				back.setName("back");
				back.setPosition(714, 80);
				back.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
					}

					@Override
					public void doAction() {
						MartiaArsLegendView.removeScreen(MartiaArsLegendView.BIGMAP);
					}
				});
				addContent(back);
				ImageButton herostate = new ImageButton("assets/png/" + Integer.toHexString(0x200000C) + ".png");
				herostate.setName("herostate");
				herostate.setEnableImage("assets/png/" + Integer.toHexString(0x4A000000) + ".png");
				herostate.setPosition(477, 352);
				herostate.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
					}

					@Override
					public void doAction() {
						// This is the same start sequence as ingame but with CheckPoint.hero true.
						// Disabling all three buttons stops a second start while the sword plays.
						swordtime = 30;
						CheckPoint.hero = true;
						getContent("ingame").setEnlable(false);
						getContent("herostate").setEnlable(false);
						getContent("back").setEnlable(false);
						playSound();
					}
				});
				addContent(herostate);
				ImageButton ingame = new ImageButton("assets/png/" + Integer.toHexString(0x200000B) + ".png");
				ingame.setName("ingame");
				ingame.setPosition(195, 352);
				ingame.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
						// The payment request is sent only in the case where doAction, without jihuo,
						// starts nothing. Before sending, ingame is disabled and this
						// object is registered as the callback. paySuccess re-enables it on either
						// outcome.
						if(icontype[select] > 0 && needmoney <= 0 && small_id == 0 && select == 3 && !SL.readBoolean("jihuo", false)) {
							ImageButton fh = getContent("ingame");
							fh.setEnlable(false);
							System.out.println("关卡PAY_IDX0");
							MartialArtsLegendActivity.m_nPayIdx = 0;
							MartialArtsLegendActivity.paySuccess = BigLevel.this;
							Message msg = new Message();
							msg.what = 0;
							MartialArtsLegendActivity.sendMessage(msg);
						}
						
					}

					@Override
					public void doAction() {
						// Only states above 0 act. A positive cost opens a BuyLevels dialog for
						// the selected level instead of starting it.
						if(icontype[select] > 0){
							if(needmoney <= 0){
								// Box 3 of small_id 0 starts only when the jihuo flag is set.
								if(small_id == 0 && select == 3) {
									if(!SL.readBoolean("jihuo", false)){
										// Not activated: the press only sent the payment (doTouchThreadAction).
									}else {
										swordtime = 30;
										CheckPoint.hero = false;
										getContent("ingame").setEnlable(false);
										getContent("herostate").setEnlable(false);
										getContent("back").setEnlable(false);
										playSound();
									}
								}else {
									swordtime = 30;
									CheckPoint.hero = false;
									getContent("ingame").setEnlable(false);
									getContent("herostate").setEnlable(false);
									getContent("back").setEnlable(false);
									playSound();
								}
							}else{
								MartiaArsLegendView.showDiaLog(new BuyLevels(smallLevel[select],needmoney));
							}
						}
					}
				});
				addContent(ingame);

				// From here on update only refreshes herostate.
				isopen = true;
			}
		}else{
			// herostate is enabled only while the selected level's complete flag is set. The check
			// repeats on every update, so it follows changes of select.
			if(SL.readBoolean("complete"+onlyid[select], false)){
				ImageButton herostate = getContent("herostate");
				if(herostate!=null)
					herostate.setEnlable(true);
			}
			else{
				ImageButton herostate = getContent("herostate");
				if(herostate!=null)
					herostate.setEnlable(false);
			}
		}
		
	}

	@Override
	protected boolean touchDown(int x, int y) {
		// While the sword plays, touches are consumed, so select cannot change before paint reads
		// it for the switch.
		if(swordtime>0)
			return true;
		// The first box in collision order with a state above 0 that contains the point becomes
		// select. false is returned on a hit and a miss alike.
		for (int i = 0; i < spr.getUICollidesCount(); i++) {
			if (icontype[i] > 0&&Util.isWithCollision(spr.getCollidesX(i), spr.getCollidesY(i), spr.getCollidesWidth(i), spr.getCollidesHeight(i), x, y, 1, 1)) {
				select = i;
				return false;
			}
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

	public void playSound(){
		// The level's packed index is passed as the third argument of playSound.
		MartiaArsLegendView.sound.playSound("ogg/" + Integer.toHexString(0x3000030) + ".ogg",false,index);	
	}

	@Override
	public void paySuccess(boolean bSuccess, int nPayIdx) {
		// On success only payment index 0 is handled: it sets the jihuo flag, calls
		// Util.savePackData and re-enables ingame. Success with any other index leaves ingame
		// disabled.
		if(bSuccess){
			switch (nPayIdx) {
			case 0:
				SL.writeBoolean("jihuo", true);
				Util.savePackData();
				{
					ImageButton fh = getContent("ingame");
					fh.setEnlable(true);
				}
				break;
			default:
				break;
			}
		}else{
			ImageButton fh = getContent("ingame");
			fh.setEnlable(true);
		}
	}
	
}
