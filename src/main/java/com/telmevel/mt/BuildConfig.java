package com.telmevel.mt;

/* === This file is generated from your project. Any changes will be lost. === */

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
