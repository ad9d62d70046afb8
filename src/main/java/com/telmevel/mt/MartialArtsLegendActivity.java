package com.telmevel.mt;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.cmgame.billing.api.GameInterface;

import com.milerix.android.framework.COpenGL2DActivity;
import com.ly.a09.pay.ChannelConst;
import com.ly.a09.pay.PaySuccess;
import com.ly.a09.pyy.Util;
import com.ly.a09.screen.PauseMenu;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * The game's activity: it starts the billing SDK and its start dialog, then the game state, and
 * takes the game's messages on the UI thread. 0 pays item m_nPayIdx through the SDK and tells
 * paySuccess on the GL thread; 1 shows the SDK's exit dialog; 2 goes back to the main menu
 * (PauseMenu acts on it in its next update).
 */
public class MartialArtsLegendActivity extends COpenGL2DActivity {
	public static Activity act;
	public static int m_nPayIdx;
	public static PaySuccess paySuccess;
	private static Handler handler;

	public MartialArtsLegendActivity() {
		super(854, 480);
	}

	@Override
	protected void onMain() {
		act = this;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					pay(m_nPayIdx, paySuccess);
					break;
				case 1:
					GameInterface.exit(act, new GameInterface.GameExitCallback() {
						public void onConfirmExit() {
							// A game in progress is saved; the save marks "first", so the main
							// menu's Start continues it.
							if (MartiaArsLegendView.ingame)
								Util.savePackData();
							GameInterface.exitApp();
							exitApplication();
						}

						public void onCancelExit() {
						}
					});
					break;
				case 2:
					PauseMenu.menu = true;
					break;
				}
			}
		};
		GameInterface.initializeApp(this);
		// The opening plays in the SDK's start dialog; its sound choice is the game's.
		GameInterface.showStartDialog(this, false, false, new GameInterface.ILaunchCallback() {
			public void onAnimationCompleted(boolean isMusicOn) {
				MartiaArsLegendView.music.pause(!isMusicOn);
				MartiaArsLegendView.sound.pause(!isMusicOn);
				changeWin(new MartiaArsLegendView());
			}
		});
	}

	/** Charges the item's fee code; the screen hears the result on the GL thread. */
	private void pay(final int nPayIdx, final PaySuccess callback) {
		// The activation (indexes 0 and 1) is bought once; the other items each time.
		int type = nPayIdx <= ChannelConst.PAY_IDX1 ? 1 : 2;
		GameInterface.doBilling(this, true, type, ChannelConst.FEE_NNME[nPayIdx], null, new GameInterface.IPayCallback() {
			public void onResult(final int resultCode, String billingIndex, Object desc) {
				m_glvMain.queueEvent(new Runnable() {
					public void run() {
						callback.paySuccess(resultCode == 1, nPayIdx);
					}
				});
			}
		});
	}

	/** Called from the UI and the GL thread; the message is handled on the UI thread. */
	public static void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}
}
