/*
 * User-facing Chinese error texts for a missing network, a failed or timed-out request, a missing
 * address and image decoding.
 */
package cn.cmgame.sdk.util;

public class Messages {

	public static final String NO_NETWORK = "找不到可用网络，请设置网络后重试！";
	
	public static final String REQUEST_FAILED = "请求失败，请稍后重试！";
	
	public static final String REQUEST_TIMEOUT = "请求超时！";
	
	public static final String URL_NOT_FOUND = "请求地址没找到！";
	
	public static final String IMAGE_DECODE_ERROR = "图片流数据解码错误！";
}
