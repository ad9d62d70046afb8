package com.milerix.android.framework;

import java.util.Random;

/**
 * Fixed logical screen size and one shared random generator.
 */
public interface LSystem {
	public final static int MAX_SCREEN_WIDTH = 854;
	public final static int MAX_SCREEN_HEIGHT = 480;
	public final static Random rand = new Random();
}
