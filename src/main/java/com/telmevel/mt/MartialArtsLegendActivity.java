package com.telmevel.mt;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.milerix.android.framework.COpenGL2DActivity;
import com.ly.a09.pay.PaySuccess;
import com.ly.a09.screen.PauseMenu;
import com.ly.a09.view.MartiaArsLegendView;

/**
 * The game's activity: it starts the game state and takes the game's messages on the UI
 * thread. 0 pays item m_nPayIdx and tells paySuccess; 1 ends the game; 2 goes back to the main
 * menu (PauseMenu acts on it in its next update).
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
					// pay m_nPayIdx: joined to the billing SDK with the exit below.
					break;
				case 1:
					// end the game: joined to the billing SDK's exit.
					break;
				case 2:
					PauseMenu.menu = true;
					break;
				}
			}
		};
		changeWin(new MartiaArsLegendView());
	}

	/** Called from the UI and the GL thread; the message is handled on the UI thread. */
	public static void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}
}
