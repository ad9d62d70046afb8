/*
 * Shared texture record: GPU id, sizes, and data for rebuilding.
 */
package com.milerix.android.framework;

public class ImageRef {
	String path;
	int tex;
	int width, height, tex_w, tex_h;
	int color;
	boolean iscolor;
	
	boolean istext;
	String text;
	int size;
	int[] pos;
	int[] col;
	
}
