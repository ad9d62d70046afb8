package cn.cmgame.gamepad.api;

import cn.cmgame.gamepad.GamepadClient;

/**
 * 游戏使用的手柄接口
 */
public class Gamepad {

	/**
	 * 手柄连接状态监听：10000 连接成功，10001 连接断开，10003 连接失败，10004 未找到手柄
	 */
	public interface GamepadConnectionListener {
		void onConnectionState(int state);
	}

	/**
	 * 手柄按键回调：游戏在 onKeyStates 中收到按键位设置映射后的按键状态
	 */
	public static abstract class GamepadCallback extends GamepadClient.KeyStateListener {
	}
}
