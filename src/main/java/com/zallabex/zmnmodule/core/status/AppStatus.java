package com.zallabex.zmnmodule.core.status;

import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.activity.fragment.HomeFragment;
import com.zallabex.zmnmodule.listener.TrackUploadListener;

import java.util.List;

import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackPoint;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackStore;

/**
 * Patrol and track state of the app: the track status (1 = recording, 2 = not recording, 3 = ended), whether a track is running,
 * the phone patrol phase (1 start/continue, 2 end), the track mode (2 = closing), the create time
 * of the track in hand, and the engine's track store. State changes refresh the info tab that is
 * passed in.
 */
public class AppStatus {
	private static AppStatus instance;
	private int trackStatus;
	private boolean tracking;
	private int phoneState;
	private int trackMode;
	private int streamMode;
	private String trackCreateTime = "";
	private TrackUploadListener trackUploadListener;

	private Object application;

	public static synchronized AppStatus getInstance() {
		// one state per running application, as AppSettings keeps its store
		if (instance == null || instance.application != MapzoneApplication.getInstance()) {
			instance = new AppStatus();
			instance.application = MapzoneApplication.getInstance();
		}
		return instance;
	}

	public void init() {
		getTrackStore().getDb();
	}

	public void release() {
		trackUploadListener = null;
	}

	/**
	 * The patrol in hand (1 card patrol open, 2 phone patrol open, 3 ended), kept as setting track_pattern
	 * and read after a restart; an open patrol of either kind is recording (status 1).
	 */
	public void updateTrackState(int trackPattern) {
		this.trackStatus = trackPattern == 3 ? 3 : 1;
		AppSettings.getInstance().putInt("track_pattern", trackPattern);
	}

	/** The track status alone (login and exit set 2, not recording), sent with the heartbeat. */
	public void setStatus(int trackStatus) {
		this.trackStatus = trackStatus;
	}

	public void updateTrackState(int trackStatus, HomeFragment listener) {
		updateTrackState(trackStatus);
		refresh(listener);
	}

	public int getTrackStatus() {
		return trackStatus;
	}

	public void setTracking(boolean tracking, HomeFragment listener) {
		this.tracking = tracking;
		refresh(listener);
	}

	public boolean isTrackRunning() {
		return tracking;
	}

	private void refresh(HomeFragment listener) {
		if (listener != null) {
			listener.refreshAdapter();
		}
	}

	public void setPhoneState(int phoneState) {
		this.phoneState = phoneState;
	}

	public int getPhoneState() {
		return phoneState;
	}

	/** The chosen patrol mode: 0 phone patrol, 1 patrol card (setting track_setting_pattern). */
	public int getPatrolMode() {
		return getTrackSettingPattern() == 0 ? 0 : 1;
	}

	/** The patrol in hand (setting track_pattern): 1 card patrol open, 2 phone patrol, 3 none. */
	public int getTrackPattern() {
		return AppSettings.getInstance().getInt("track_pattern", 3);
	}

	public int getTrackSettingPattern() {
		return AppSettings.getInstance().getInt("track_setting_pattern", 0);
	}

	public int getTrackMode() {
		return trackMode;
	}

	public void setTrackMode(int trackMode) {
		this.trackMode = trackMode;
	}

	public int getStreamMode() {
		return streamMode;
	}

	/** While one is in hand, the track the engine records into (a card sync replaces the card patrol's track by a new one). */
	public String getTrackCreateTime() {
		return trackCreateTime.isEmpty() || getLastTrack() == null ? trackCreateTime : getLastTrack().getCreateTime();
	}

	public void setTrackCreateTime(String trackCreateTime) {
		this.trackCreateTime = trackCreateTime == null ? "" : trackCreateTime;
	}

	public TrackStore getTrackStore() {
		return TrackRecorder.getInstance().trackStore;
	}

	public Track getLastTrack() {
		return TrackRecorder.getInstance().track;
	}

	public TrackPoint getLastTrackPoint() {
		Track track = getLastTrack();
		if (track == null) {
			return null;
		}
		List<TrackPoint> points = getTrackStore().getPoints(track.getCreateTime());
		return points.isEmpty() ? null : points.get(points.size() - 1);
	}

	public TrackUploadListener getTrackUploadListener() {
		return trackUploadListener;
	}

	public void setTrackUploadListener(TrackUploadListener trackUploadListener) {
		this.trackUploadListener = trackUploadListener;
	}
}
