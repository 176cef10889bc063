package com.hg.framework;

import android.util.Log;

public class FrameworkWrapperPlatform {

	public static final String LOG_TAG = "hgframework";

	/**
	 * Levels 0 (verbose) to 4 (error) map onto Log.VERBOSE to Log.ERROR.
	 */
	public static void nativeLog(int level, String message) {
		Log.println(Log.VERBOSE + level, LOG_TAG, message);
	}
}
