package cn.dradavo.mapzone.view;

import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;

/**
 * Track recording panel of the plain map screen.
 */
public class TrackPanel {
	private final MainActivity activity;
	private boolean recording;
	private boolean showing;

	public TrackPanel(MainActivity activity) {
		this.activity = activity;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
		if (recording) {
			activity.startTrackService();
		}
	}

	public boolean isShowing() {
		return showing;
	}

	public void show() {
		showing = true;
		View trackButton = activity.findViewById(R.id.track_main_activity);
		if (trackButton != null) {
			trackButton.setSelected(true);
		}
	}
}
