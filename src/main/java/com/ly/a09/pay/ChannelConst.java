/*
 * Holds constants for the pay package: a channel link string, a table of fee code strings, and
 * integer indexes 0 to 8 named PAY_IDX0 to PAY_IDX8.
 */
package com.ly.a09.pay;

public class ChannelConst {
	public static final String CHANNEL_LINK = "http://wapgame.189.cn/hd/yx?CAF=20110041";
	
	/**
	 * Ten entries, indexes 0 to 9, while the PAY_IDX constants only go up to 8.
	 */
	public static final String[] FEE_NNME = {"001", "001", "003", "004", "005", "006", "002", "002", "002", "002"};
	
	public static final int PAY_IDX0 = 0;
	public static final int PAY_IDX1 = 1;
	public static final int PAY_IDX2 = 2;
	public static final int PAY_IDX3 = 3;
	public static final int PAY_IDX4 = 4;
	public static final int PAY_IDX5 = 5;
	public static final int PAY_IDX6 = 6;
	public static final int PAY_IDX7 = 7;
	public static final int PAY_IDX8 = 8;
}
