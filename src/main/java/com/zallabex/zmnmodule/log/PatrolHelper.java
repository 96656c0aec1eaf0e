package com.zallabex.zmnmodule.log;

import android.content.Context;

import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.track.TrackRecorder;

/**
 * Restores the patrol panel when the main screen opens while a patrol track is still running.
 */
public class PatrolHelper {
	private final Context context;
	private TrackRecorder trackRecorder;

	public PatrolHelper(Context context) {
		this.context = context;
	}

	public void setTrackRecorder(TrackRecorder trackRecorder) {
		this.trackRecorder = trackRecorder;
	}

	public void start() {
		if (trackRecorder != null && AppStatus.getInstance().isTrackRunning()
				&& gis.app.base.core.common.data.track.TrackRecorder.currentTrack != null) {
			trackRecorder.startTimer();
		}
	}
}
