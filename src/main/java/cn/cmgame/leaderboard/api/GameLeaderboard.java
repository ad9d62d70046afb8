/*
 * Groups the two-method callback that receives a score submission's outcome message.
 */
package cn.cmgame.leaderboard.api;

/**
 * 排行榜对外接口的回调类型，由 GameInterface.commitScore 传入。
 */
public class GameLeaderboard {

	/**
	 * 提交分数的结果：成功时收到服务器返回的提示消息，失败时收到错误描述。
	 */
	public interface ISimpleCallback {
		void onSuccess(String message);

		void onFailure(String message);
	}
}
