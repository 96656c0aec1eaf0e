package cn.dradavo.mapzone.controller;

import android.app.Activity;

/**
 * Keeps one action to run when the map screen is back in its browse state.
 */
public class StateRestorer {
	private Runnable pending;

	public Runnable getPending() {
		return pending;
	}

	public void restore(Activity activity) {
		Runnable r = pending;
		pending = null;
		if (r != null) {
			activity.runOnUiThread(r);
		}
	}
}
