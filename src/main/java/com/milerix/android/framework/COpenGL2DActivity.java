/*
 * Hosts a GLSurfaceView-based view as the activity content, forwards key and touch input to it,
 * and gives static access to the current instance. A subclass supplies onMain, which runs once,
 * after the view has been built and set as the content. The native methods come from the ngraphics
 * library and cover GL setup, resizing, drawing and textures. The static helpers read inst, so
 * they need a created activity that has not yet been destroyed.
 */
package com.milerix.android.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a09.media.AssetsSoundManager;

import unnamed.ToastHelper;

public abstract class COpenGL2DActivity extends Activity{
	static COpenGL2DActivity inst = null;
	protected COpenGL2DView m_glvMain;
	
	/**
	 * Source resolution that the renderer passes to nativeInitGL. It is 854x480 unless the
	 * two-argument constructor sets other values.
	 */
	int srcWidth = 854;
	int srcHeight = 480;
	
	public static float Scale_Width;
	public static float Scale_Height;
	
	public COpenGL2DActivity() {
		
	}
	
	public COpenGL2DActivity(int nSrcWidth, int nSrcHeight) {
		srcWidth = nSrcWidth;
		srcHeight = nSrcHeight;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastHelper.toast(this);
        // Only the first live instance sets inst, builds the view and runs onMain. Any other
        // instance keeps m_glvMain null, so the key and touch handlers check it.
        if (inst == null)
        {
	    	inst = this;
	        
	        m_glvMain = new COpenGL2DView(this);
	        setContentView(m_glvMain);
	        
	        onMain();
        }    	
    }
    
    @Override
    protected void onDestroy() {
    	// A later instance (the activity started again) then gets the view again.
    	if (inst == this)
    		inst = null;
    	super.onDestroy();
    }
    
    protected abstract void onMain();
    
    public void setToGL()
    {
        setContentView(m_glvMain);
    }
    
    /**
     * The view gets the key first. If the view does not consume BACK, it is still returned as
     * handled, so the platform's default back handling never runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	if(this.m_glvMain != null && m_glvMain.onKeyDown(keyCode, event)) {
    		return true;
    	}
    	
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			return true;
    		default:
    			return super.onKeyDown(keyCode, event);
    	}
    }
    
    /**
     * Reports every touch as consumed, whether or not the view handled it.
     */
    public boolean onTouchEvent(MotionEvent event){
    	if(this.m_glvMain != null)
    		m_glvMain.TouchEvent(event);
    	
    	return true;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	if(this.m_glvMain != null && m_glvMain.onKeyUp(keyCode, event)) {
    		return true;
    	}

    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			return true;
    		default:
    			return super.onKeyUp(keyCode, event);
    	}
    }
    
    /**
     * Needs m_glvMain to be set, which holds only on the instance that built the view.
     */
    public void changeWin(State obj) {
    	m_glvMain.changeWin(obj);
    }
    
    native int loadBmp(byte[] data);
	native void nativeDraw(int []dat);

	native void nativeResize(int width, int height);
	
	native void nativeInitGL(int targetWidth, int targetHeight);
	
	native int loadTex(byte []rawData);
	native int loadTexARGB(int[] data, int width, int height);
	native void deleteTex(int id);
	
    static{
    	// Runs when the class is initialized, so the library is loaded before any native method
    	// can be called.
    	System.loadLibrary("ngraphics");
    }
    
    /**
     * Reads available system memory through inst. It throws NullPointerException when no instance
     * is alive.
     */
    public static long getFreeMem() {
    	ActivityManager manager = (ActivityManager)inst.getSystemService(Context.ACTIVITY_SERVICE);
    	MemoryInfo info = new MemoryInfo();
    	manager.getMemoryInfo(info);

    	return info.availMem;
    }
    
    public static Activity getCurActivity() {
    	return inst;
    }
    
    /**
     * Stops and releases all sounds before finishing the current activity.
     */
    public static void exitApplication() {	
    	AssetsSoundManager asm = AssetsSoundManager.getInstance();
    	asm.stopSoundAll();
    	asm.release();
		inst.finish();
	}
}
