package com.milerix.android.framework;

/**
 * One entry of the Graphics texture cache: the shared ImageRef and how many Images use it.
 */
class ImageRec {
	ImageRef inst;
	int nRef;
}
