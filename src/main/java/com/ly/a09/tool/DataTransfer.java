package com.ly.a09.tool;

public class DataTransfer {
	/**
	 * The file name of a data id: its hex form, as every asset path is built.
	 */
	public static String getName(int id) {
		return Integer.toHexString(id);
	}
}
