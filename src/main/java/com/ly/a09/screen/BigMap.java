/*
 * Builds a map screen from table data. The index passed in selects a table by its top byte and a
 * row by its low 24 bits, and that row's columns give the background, a map id and up to two extra
 * buttons. Every row of table 14000000 whose first column equals that map id becomes a BigLevel
 * entry with its own button, and these entries are kept in table so free can release them. Fixed
 * buttons open a dialog, a recharge screen, the main menu and five other screens, each replacing
 * the current screens. Payment results arrive through paySuccess, which handles only index 1.
 */
package com.ly.a09.screen;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.ly.a09.pay.PaySuccess;
import com.ly.a09.pyy.Util;
import com.ly.a09.tool.SL;
import com.ly.a09.tool.Table;
import com.ly.a09.ui.Container;
import com.ly.a09.ui.ImageButton;
import com.ly.a09.ui.OnTouchUPListener;
import com.ly.a09.view.MartiaArsLegendView;

import java.util.Vector;

public class BigMap extends Container implements PaySuccess
{
	/**
	 * Holds the BigLevel objects built in the constructor, which only free releases. The level
	 * buttons open new BigLevel instances, not these.
	 */
	private Vector<BigLevel> table=new Vector<BigLevel>();
	private Image back;//背景
	private int index;
	/**
	 * Column 1 of the map row; it is matched against column 0 of the level table to choose which
	 * levels appear on this map.
	 */
	private int id;
	public BigMap(int index)
	{
		MartiaArsLegendView.setMusic(50331652);
		this.index=index;
		// Clearing the low 24 bits keeps only the top byte, so 0x16000005 looks up the table named
		// "16000000" and reads row 5 below.
		int table_index=Table.findData(Integer.toHexString(index>>24<<24));
		int back_index=Table.getData(table_index, 0xFFFFFF&index, 0);
		back=Image.createImage("assets/png/"+Integer.toHexString(back_index)+".png");
		id=Table.getData(table_index, 0xFFFFFF&index, 1);
		int button1=Table.getData(table_index, 0xFFFFFF&index, 2);
		// A value of -1 in column 2, and in column 6 below, means the row has no such button.
		if(button1!=-1){
			ImageButton ib=new ImageButton("assets/png/"+Integer.toHexString(button1)+".png");
			ib.setPosition(Table.getData(table_index, 0xFFFFFF&index, 3),Table.getData(table_index, 0xFFFFFF&index, 4));
			ib.addOnTouchUPListener(new OnTouchUPListener() {
				
				@Override
				public void doTouchThreadAction() {
					
				}
				
				@Override
				public void doAction() {
				}
			});
			addContent(ib);
		}
		 button1=Table.getData(table_index, 0xFFFFFF&index, 6);
		if(button1!=-1){
			ImageButton ib=new ImageButton("assets/png/"+Integer.toHexString(button1)+".png");
			ib.setPosition(Table.getData(table_index, 0xFFFFFF&index, 7),Table.getData(table_index, 0xFFFFFF&index, 8));
			ib.addOnTouchUPListener(new OnTouchUPListener() {
				
				@Override
				public void doTouchThreadAction() {
					
				}
				
				@Override
				public void doAction() {
				}
			});
			addContent(ib);
		}
		int biglevel_index=Table.findData(Integer.toHexString(0x14000000));
		int length=Table.getDateLength(biglevel_index);
		// Rows are scanned in order, so buttons are added in table order and a is both the row
		// number and the offset in level id 0x14000000+a.
		for(int a=0;a<length;a++){
			if(Table.getData(biglevel_index, a, 0)==id){
				// Copied into final locals so the click listener below can capture them.
				final int bigindex=0x14000000+a;
				BigLevel big=new BigLevel(0x14000000+a);
				final int max=big.getSmallMax();
				table.addElement(big);
				ImageButton ib = new ImageButton("assets/png/"
						+ Integer.toHexString(big.getIconPath()) + ".png");
				ib.setSelectImage("assets/png/"
						+ Integer.toHexString(big.getIconSelectPath()) + ".png");
				ib.setEnableImage("assets/png/"
						+ Integer.toHexString(big.getIconEnablePath()) + ".png");
				boolean flag=SL.readBoolean("biglevel"+big.getSmallId(), false);
				// A level button is disabled only when its saved "biglevel" flag is unset and its
				// money value is zero or less. Any positive money keeps the button usable even
				// when the level is locked.
				if(!flag){
					if(big.getMoney()<=0){
						ib.setEnlable(false);
					}
				}
				ib.setPosition(big.getX(), big.getY());
				// 335544320 is 0x14000000 in decimal, but this is string concatenation, so row 3
				// gets the name "3355443203", not the sum.
				ib.setName("335544320"+a);
				ib.addOnTouchUPListener(new OnTouchUPListener() {

					@Override
					public void doTouchThreadAction() {
					}

					@Override
					public void doAction() {
						// The level's small-stage maximum is stored in a static of CheckPoint
						// before the screen switch, so later readers see the last level chosen.
						CheckPoint.smallmax=max;
						Util.getRoleData();
						MartiaArsLegendView.removeAllScreen();
						MartiaArsLegendView.addScreen(
								MartiaArsLegendView.BIGMAP, new BigLevel(bigindex));
					}
				});
				addContent(ib);
			}
		}
		ImageButton go = new ImageButton("assets/png/"
				+ Integer.toHexString(0x4A000048) + ".png");
		go.setSelectImage("assets/png/"
				+ Integer.toHexString(0x4A000047) + ".png");
		go.setEnableImage("assets/png/"
				+ Integer.toHexString(0x4A000049) + ".png");
		// The saved flag for level 8 gates this button. Until that flag is saved as true, the
		// button stays disabled.
		boolean flag=SL.readBoolean("biglevel8", false);
		if(flag==false){
			go.setEnlable(false);
		}
		go.setPosition(128, 96);
		go.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.showDiaLog(new Dialog(15));
			}
		});
		addContent(go);
		ImageButton uiback = new ImageButton("assets/png/"
				+ Integer.toHexString(0x4A000029) + ".png");
		uiback.setPosition(186,386);
		// Shown only as a decoration: it is disabled and has no listener.
		uiback.setEnlable(false);
		addContent(uiback);
		ImageButton qianzhuang = new ImageButton("assets/png/"
				+ Integer.toHexString(0x020000B0) + ".png");
		qianzhuang.setPosition(0,0);
		qianzhuang.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.addScreen("qianzhuang",
						new RechargeScreen());
				
			}
		});
		addContent(qianzhuang);
		// This local shadows the background field, so from here to the end of the constructor back
		// means this button. The field that paint and free use is untouched.
		ImageButton back = new ImageButton("assets/png/"
				+ Integer.toHexString(0x02000029) + ".png");
		back.setPosition(736,20);
		back.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				// Progress is saved before leaving, because removeAllScreen followed by
				// changeScreen discards this screen.
				Util.savePackData();
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.changeScreen(new MainMenu());
			}
		});
		addContent(back);
		ImageButton kezhan = new ImageButton("assets/png/"
				+ Integer.toHexString(0x4A000025) + ".png","assets/png/"
				+ Integer.toHexString(0x4A000026) + ".png");
		kezhan.setPosition(205,391);
		kezhan.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.addScreen("grocerystore", 
						new GroceryStore());
			}
		});
		ImageButton cangbaoge = new ImageButton("assets/png/"
				+ Integer.toHexString(0x4A000021) + ".png","assets/png/"
				+ Integer.toHexString(0x4A000022) + ".png");
		cangbaoge.setPosition(565,403);
		cangbaoge.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.addScreen("preciousstore", 
						new PreciousStore());
			}
		});
		ImageButton juxianzhuang = new ImageButton("assets/png/"
				+ Integer.toHexString(0x4A000023) + ".png","assets/png/"
				+ Integer.toHexString(0x4A000024) + ".png");
		juxianzhuang.setPosition(483,401);
		juxianzhuang.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.addScreen("pub", 
						new Pub());
			}
		});
		ImageButton wuxuemiji = new ImageButton("assets/png/"
				+ Integer.toHexString(0x4A000027) + ".png","assets/png/"
				+ Integer.toHexString(0x4A000028) + ".png");
		wuxuemiji.setPosition(371,407);
		wuxuemiji.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.addScreen("cheatsscreen", 
						new CheatsScreen());
			}
		});
		ImageButton xingnang = new ImageButton("assets/png/"
				+ Integer.toHexString(0x4A00002A) + ".png","assets/png/"
				+ Integer.toHexString(0x4A000020) + ".png");
		xingnang.setPosition(293,407);
		xingnang.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.removeAllScreen();
				MartiaArsLegendView.addScreen("packagescreen", 
						new PackageScreen());
			}
		});
		// The five buttons created above are only attached here.
		addContent(kezhan);
		addContent(cangbaoge);
		addContent(juxianzhuang);
		addContent(wuxuemiji);
		addContent(xingnang);
	}
	
	@Override
	public void update()
	{

	}

	@Override
	public void paint(Graphics g)
	{
		// Only the background is drawn here; the buttons are content of the container.
		g.drawImage(back, 0, 0);
	}

	@Override
	public boolean touchDown(int x, int y)
	{

		return false;
	}

	@Override
	public boolean touchMove(int x, int y)
	{

		return false;
	}

	@Override
	public boolean touchUp(int x, int y)
	{

		return false;
	}

	@Override
	public void free()
	{
		// Disposes the background and frees each BigLevel kept in table. The vector is then
		// emptied so a later loop over it finds nothing.
		back.dispose();
		back=null;
		for (int a = 0; a < table.size(); a++) {
			BigLevel big=table.elementAt(a);
			big.free();
		}
		table.removeAllElements();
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
		// On success only index 1 is handled: it records the full purchase, saves and resumes. A
		// failed payment of any index also resumes.
		if(bSuccess){
			switch(nPayIdx){
			case 1://购买全本
				SL.writeBoolean("buylevel", true);
				Util.savePackData();
				this.setPause(false);
				break;
	
			}
		}else{
			this.setPause(false);
		}
	}
}
