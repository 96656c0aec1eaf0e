package com.calvira.dradavo.base;

import com.calvira.dradavo.util.Logger;

/**
 * Notes when the main screen of the app was started (written to the run log).
 */
public class AppTracker {
	private static long startTime;

	public static void init() {
		startTime = System.currentTimeMillis();
		Logger.log("主界面启动：" + startTime);
	}

	public static long getStartTime() {
		return startTime;
	}
}
