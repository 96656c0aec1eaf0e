package com.zallabex.zmnmodule.log.network;

import android.app.Activity;

import cn.dradavo.mapzone.application.MapzoneApplication;

/**
 * Teammate positions drawn aggregated on the map; redrawn for the new scale after a zoom.
 */
public class TeammateAggregator {
	private static TeammateAggregator instance;
	private Activity activity;

	public static synchronized TeammateAggregator get(Activity activity) {
		if (instance == null) {
			instance = new TeammateAggregator();
		}
		instance.activity = activity;
		return instance;
	}

	public void refresh() {
		MapzoneApplication.getInstance().getMapControl().refresh();
	}
}
