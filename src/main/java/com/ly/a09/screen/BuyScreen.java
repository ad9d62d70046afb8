/*
 * Shows a payment dialog. The type passed in picks an action of a sprite from row 1 of table
 * 15000000, and the buy and cancel buttons sit at that action's collision boxes. Pressing buy
 * registers this screen as the activity's payment callback, maps the type to a payment index,
 * closes the dialog and posts message 0 to the activity. paySuccess then applies the result for
 * that index: it sets saved flags, adds currency to the view's money fields, or revives roles.
 */
package com.ly.a09.screen;

import android.os.Message;

import com.milerix.android.framework.Graphics;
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

/**
 * 支付界面
 */
public class BuyScreen extends Container implements PaySuccess
{
	/**
	 * Type codes passed to the constructor. They differ from the payment indexes sent to the
	 * activity; for example, BUYLEVEL (6) is sent as 1. The value 4 is not a type and sets no
	 * action.
	 */
	public static final int BUY8000SILVER = 0;	//元宝
	public static final int BUY30GOLD = 1;
	public static final int BUY70GOLD = 2;
	public static final int BUY150GOLD = 3;
	public static final int BUYJIHUO = 5;	//激活
	public static final int BUYLEVEL = 6;	//购买全本
	public static final int BUYFUHUO = 7;	//复活
	
	private SpriteX content;
	private int type;
	public BuyScreen(int index)
	{
		type=index;
		int date_index=Table.findData(Integer.toHexString(0x15000000));
		String spx_name="sprite/"+Integer.toHexString(Table.getData(date_index, 1, 1))+".sprite";
		String img_name="assets/png/"+Integer.toHexString(Table.getData(date_index, 1, 0))+".png";
		content=new SpriteX(Cache.loadSprCach(spx_name, img_name));
		switch(type){
		case BUY8000SILVER:
		case BUY30GOLD:
		case BUY70GOLD:
		case BUY150GOLD:
			// Types 0 to 3 map to actions 23 to 26; for example, BUY70GOLD (2) shows action 25.
			content.setAction(index+23);
			break;
		case BUYJIHUO:
			content.setAction(29);
			break;
		case BUYLEVEL:
			content.setAction(30);
			break;
		case BUYFUHUO:
			content.setAction(31);
			break;
		}
		content.setPosition(437, 255);
		ImageButton buy=new ImageButton("assets/png/"+Integer.toHexString(0x020000CB)+".png");
		// The action must be set first, because the button positions come from that action's
		// collision boxes 0 and 1.
		buy.setPosition(content.getCollidesX(0), content.getCollidesY(0));
		buy.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				//金币元宝的购买
				MartialArtsLegendActivity.paySuccess=BuyScreen.this;
				switch(type)
				{
				case BUY8000SILVER:
					MartialArtsLegendActivity.m_nPayIdx=2;
					break;
				case BUY30GOLD:
					MartialArtsLegendActivity.m_nPayIdx=3;
					break;
				case BUY70GOLD:
					MartialArtsLegendActivity.m_nPayIdx=4;
					break;
				case BUY150GOLD:
					MartialArtsLegendActivity.m_nPayIdx=5;
					break;
				case BUYJIHUO:
					MartialArtsLegendActivity.m_nPayIdx=0;
					System.out.println("商店PAY_IDX0");
					break;
				case BUYLEVEL:
					System.out.println("商店PAY_IDX1");
					MartialArtsLegendActivity.m_nPayIdx=1;
					break;
				case BUYFUHUO:
					MartialArtsLegendActivity.m_nPayIdx=6;
					break;
				}
				System.out.println("商店----msg.what = MartialArtsLegendActivity.MSG_PAY;");
				MartiaArsLegendView.removeDialog();
				Message msg = new Message();
				msg.what = 0;
				MartialArtsLegendActivity.sendMessage(msg);
			}
			
			@Override
			public void doAction() {
				
			}
		});
		addContent(buy);
		ImageButton no=new ImageButton("assets/png/"+Integer.toHexString(0x020000CA)+".png");
		no.setPosition(content.getCollidesX(1), content.getCollidesY(1));
		no.addOnTouchUPListener(new OnTouchUPListener() {
			
			@Override
			public void doTouchThreadAction() {
				
			}
			
			@Override
			public void doAction() {
				MartiaArsLegendView.removeDialog();
			}
		});
		addContent(no);
	}
	
	@Override
	protected void update() {
		
	}

	@Override
	protected void paint(Graphics g) {
		content.paint(g);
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
	protected boolean keyDown(int keyCode)
	{
		return false;
	}
	
	@Override
	protected boolean keyUp(int keyCode)
	{
		return false;
	}
	
	@Override
	protected void free() {
		if(content!=null){
			content.free();
			content=null;
		}
	}

	@Override

	public void paySuccess(boolean bSuccess, int nPayIdx) {
		if(bSuccess){
			// The indexes match those set in the buy listener. For example, BUY70GOLD is sent as 4
			// and adds 3000 to money and 70 to money2. A failed payment changes nothing.
			switch(nPayIdx){
			case 0://激活
				SL.writeBoolean("jihuo", true);
				Util.savePackData();
				break;
			case 1://购买全本
				SL.writeBoolean("buylevel", true);
				Util.savePackData();
				break;
			case 2://购买金币
				MartiaArsLegendView.money+=500;
				MartiaArsLegendView.money2+=10;
				Util.savePackData();
				break;
			case 3:
				MartiaArsLegendView.money+=2500;
				MartiaArsLegendView.money2+=50;
				Util.savePackData();
				break;
			case 4:
				MartiaArsLegendView.money+=3000;
				MartiaArsLegendView.money2+=70;
				Util.savePackData();
				break;
			case 5:
				MartiaArsLegendView.money+=5000;
				MartiaArsLegendView.money2+=150;
				Util.savePackData();
				break;
			case 6://复活
				// Revives roles 0 to rowindex-1. It then removes all screens and calls
				// setPause(false) on cp so play continues.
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
		}
	}

}
