/*
 * Statistics hooks: init ignores its arguments; reportError only prints the exception's stack
 * trace.
 */
package com.valretro.common.statistics;

import android.content.Context;

public class StatisticsUtil {

	public static final void init(Context context, String appId) {
		// do nothing
	}

	public static void reportError(Context context, Exception e) {
		e.printStackTrace();
	}

}
