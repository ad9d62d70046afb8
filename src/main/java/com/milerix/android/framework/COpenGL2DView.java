/*
 * Creates the renderer and keeps the activity, renderer and current state in static fields. Touch
 * positions are scaled from screen pixels to an 854x480 space. Touch and key input go to the
 * current State and are dropped while the renderer has a change pending.
 */
package com.milerix.android.framework;

import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class COpenGL2DView extends GLSurfaceView{
	public static COpenGL2DActivity m_actMain;
	public static COpenGL2DRender m_renderer;
	
	public static State m_curState;
	
	public static int m_nScrWidth = 0;
	public static int m_nScrHeight = 0;
	
	public static boolean isSound = true;
	public static boolean isEffect = true;
	
	COpenGL2DView(COpenGL2DActivity actMain) {
		super(actMain);
		
		m_actMain = actMain;
		m_renderer = new COpenGL2DRender(m_actMain);
		this.setRenderer(m_renderer);
		
		m_nScrWidth = m_renderer.g.getScreenWidth();
		m_nScrHeight = m_renderer.g.getScreenHeight();
		
		this.setKeepScreenOn(true);
	}
	
	public void changeWin(State newState) {
		if(m_renderer.changeWin(newState)) {
			// m_curState changes as soon as the renderer accepts the state, before init runs on
			// it.
			m_curState = newState;
		}
		
		return ;
	}
	
	public boolean TouchEvent(MotionEvent event){
		if(m_renderer.m_bChangingState) {
			return false;
		}
		
		if(m_curState != null) {
			Display dis = m_actMain.getWindowManager().getDefaultDisplay();
			// Always scales to 854x480, not to srcWidth and srcHeight. For example, raw (960,540)
			// on a 1920x1080 display becomes (427,240).
			float x =  event.getRawX() * 854.0F / dis.getWidth();
			float y =  event.getRawY() * 480.0F / dis.getHeight();
			
			// Codes 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE. Any other action goes
			// to GLSurfaceView's own handling.
			switch(event.getAction()){
			case 0:
				return m_curState.onTouchDown(x, y);
			case 1:
				return m_curState.onTouchUp(x, y);
			case 2:
				return m_curState.onTouchMove(x, y);
			default:
				break;
			}
		}
		
		return super.onTouchEvent(event);
	}
	

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning false lets the activity's fallback key handling run.
    	if(m_curState  == null || m_renderer.m_bChangingState) {
    		return false;
    	}
    	
    	return m_curState.keyPressed(keyCode);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if(m_curState  == null || m_renderer.m_bChangingState) {
    		return false;
    	}
    	
    	return m_curState.keyRelease(keyCode);
    }
}
