/*
 * Renders the GL view by driving a sequence of State objects. changeWin queues a new state. The
 * next onDrawFrame releases the old state, runs init on the new one and draws nothing in that
 * frame. Other frames call proc with the elapsed milliseconds, then draw and g.update. Each frame
 * then sleeps so it lasts at least MIN_FRAME_INTERVAL. onSurfaceCreated sets up native GL and sets
 * the MartiaArsLegendView flags, so every surface creation after the first sets reload.
 */
package com.milerix.android.framework;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ly.a09.view.MartiaArsLegendView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class COpenGL2DRender implements GLSurfaceView.Renderer {
	private COpenGL2DActivity m_actMain;
	
	private State curState = null;
	public  State changeState = null;
	
	boolean m_bSurfaceCreated = false;
	boolean m_bChangingState;
	
	private long last_tick = 0;
	private long cur_tick = 0;
	/**
	 * Extra delay in milliseconds. setSleep adds to it, and the start of the next frame uses it up
	 * in one sleep.
	 */
	public static long sleeptime = 0;
	public static boolean screen = false;
	
	Graphics g;
	
	/**
	 * A 33 ms minimum frame time caps the rate at about 30 frames per second.
	 */
	public static int MIN_FRAME_INTERVAL = 33;
	
	COpenGL2DRender(COpenGL2DActivity actMain) {
		m_actMain = actMain;
		g = new Graphics(m_actMain);
		
		m_bChangingState = false;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		m_actMain.nativeInitGL(m_actMain.srcWidth, m_actMain.srcHeight);
		m_bSurfaceCreated = true;
		last_tick = System.currentTimeMillis();
		Log.v("debug", "surfacecreate");
		//第一次创建时记录，之后再创建时执行reload
		if(MartiaArsLegendView.firstcreate)
			MartiaArsLegendView.reload = true;
		MartiaArsLegendView.firstcreate = true;
		
		//取得屏幕高度，区分新旧屏幕
		WindowManager wm = m_actMain.getWindowManager();
		Display d = wm.getDefaultDisplay();
		if(d.getHeight() > 240)
			screen = true;
		else
			screen = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		m_actMain.nativeResize(width, height);
	}
	
	public static void setSleep(int nTime) {
		sleeptime += nTime;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		cur_tick = System.currentTimeMillis();
		
		if(sleeptime > 0)
		{
			try {
				Thread.sleep(sleeptime);
			} catch (InterruptedException e) {
			}
			sleeptime = 0;
		}
		if (m_bSurfaceCreated) {
			// A pending change uses up the whole frame. curState is cleared before System.gc so
			// the old state is no longer referenced from here.
			if (changeState != null) {
				// release cur state Graphics resource..
				if(curState != null) {
					curState.releaseRes();
				}
				curState = null;
				System.gc();
				curState = changeState;
				changeState = null;
				curState.init();
				
				m_bChangingState = false;
				
				return;
			}
			
			if (curState != null) {
				// Elapsed time since the end of the previous frame. For example, cur_tick 1000 and
				// last_tick 967 give proc(33).
				curState.proc(cur_tick - last_tick);
				curState.draw(g);
				
				g.update();
			}
		}
		
		last_tick = System.currentTimeMillis();
		/*控制帧率在合理范围内*/
		if((last_tick - cur_tick) < MIN_FRAME_INTERVAL) {
			try {
				Thread.sleep(Math.max(MIN_FRAME_INTERVAL - last_tick + cur_tick, 1));
				last_tick += Math.max(MIN_FRAME_INTERVAL - last_tick + cur_tick, 1);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * With no current state, the new state is queued and input is not blocked. Otherwise
	 * m_bChangingState blocks input until onDrawFrame installs the state. A null state is refused,
	 * returning false, only while a state is current.
	 */
	public boolean changeWin(State newState) {
		boolean bRet = true;
		if (curState == null) {
			changeState = newState;
			m_bChangingState = false;
		}
		else {
			if (newState != null) {
				changeState = newState;
				m_bChangingState = true;
			}
			else {
				System.out.println("change state too frequent!!!!!");
				bRet = false;
			}
		}
		
		return bRet;
	}
}
