package com.zallabex.zmnmodule.log.network;

import com.zallabex.zmnmodule.core.status.AppStatus;

import gis.app.base.core.common.data.track.TrackRecorder;

/**
 * Network tracking of a phone patrol: while on, network fixes count for the track recorder.
 */
public class NetworkTracker {
	private static final NetworkTracker instance = new NetworkTracker();
	private boolean running;

	public static NetworkTracker getInstance() {
		return instance;
	}

	public void start() {
		running = true;
		TrackRecorder.getInstance().setNetworkTrack(AppStatus.getInstance().getPatrolMode() == 0);
	}

	public void stop() {
		running = false;
		TrackRecorder.getInstance().setNetworkTrack(false);
	}

	public boolean isRunning() {
		return running;
	}
}
