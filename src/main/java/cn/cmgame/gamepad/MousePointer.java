/*
 * Shows a pointer image in a window overlay that follows the finger while dragged. On touch down
 * it records where inside the view the finger landed. On move and up it places the window so that
 * point stays under the finger, using updateViewLayout with the shared layout params. If no
 * gamepad instance exists when a touch starts, the view removes itself from the window.
 */
package cn.cmgame.gamepad;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.cmgame.gamepad.context.GamepadHelper;

public class MousePointer extends ImageView{

    private Context mContext;
	
	private WindowManager windowManager;

	private WindowManager.LayoutParams layoutParams;

	private float offsetX;

	private float offsetY;
	
	private float rawX;
	
	private float rawY;
	
	public MousePointer(Context context, WindowManager windowManager, WindowManager.LayoutParams layoutParams){
		super(context);
		mContext = context;
		this.windowManager = windowManager;
		this.layoutParams = layoutParams;
	}

	/**
	 * Uses the application context's window manager rather than the one passed in; a failure, such
	 * as a view no longer attached, is only printed.
	 */
	private void close() {
		if(mContext != null){
			try{
				WindowManager wm = (WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				wm.removeViewImmediate(MousePointer.this);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 重新移动到一个新位置
	 */
	private void updatePosition(){
		// Example: a raw x of 300 with a touch 20 px into the view puts the window's x at 280.
		// Nothing moves when either field is null.
		if(windowManager != null && layoutParams != null){
			layoutParams.x = (int)(rawX - offsetX);
			layoutParams.y = (int)(rawY - offsetY);
			windowManager.updateViewLayout(this, layoutParams);
		}
	}
	
	/**
	 * 处理移动光标，设置光标到当前位置
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		rawX = event.getRawX();
		// 纵坐标向上偏移25像素
		rawY = event.getRawY() - 25;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The touch point within the view, kept so the image does not jump to put its corner
			// under the finger.
			offsetX = event.getX();
			offsetY = event.getY();
			// 手柄实例为空时关闭光标
			if(GamepadHelper.getCurrentInstance() == null){
				close();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			updatePosition();
			break;
		case MotionEvent.ACTION_UP:
			updatePosition();
			// Cleared so a later move without a down starts from the raw position.
			offsetX = 0;
			offsetY = 0;
			break;
		}
		return true;
	}

}
