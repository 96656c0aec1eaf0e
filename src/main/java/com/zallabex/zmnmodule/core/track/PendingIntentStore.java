package com.zallabex.zmnmodule.core.track;

import android.content.Context;
import android.content.Intent;

/**
 * Holds one intent for the main screen that arrived while it was not ready; taken once.
 */
public class PendingIntentStore {
	private static PendingIntentStore instance;
	private Intent intent;

	public static synchronized PendingIntentStore get(Context context) {
		if (instance == null) {
			instance = new PendingIntentStore();
		}
		return instance;
	}

	public Intent takeIntent() {
		Intent i = intent;
		intent = null;
		return i;
	}
}
