package com.zallabex.zmnmodule.core.track;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.zallabex.zmnmodule.activity.XHMainActivity;

import java.util.List;

import gis.app.base.core.common.data.track.TrackPoint;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackStore;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import mz.map.engine.core.api.geo.layer.TrackData;

/**
 * Event map page of the main screen: opened by an intent with PAGE_FOR_MAP (its title in
 * PAGE_TITLE) to pick a place for an event, or to show a track of the track list (TRACK_NAME);
 * hides the tabs while open.
 */
public class EventMapHelper {
	private final XHMainActivity activity;
	private final FragmentTabHost tabHost;
	private final FrameLayout tabContent;
	private final FrameLayout centerContent;
	private final LinearLayout eventDetail;
	private final ImageView startTrackImage;
	private boolean eventMapPage;
	private int remoteVersion = -1;
	private double mapScale = 12000.0;

	public EventMapHelper(XHMainActivity activity, FragmentTabHost tabHost, FrameLayout tabContent,
			FrameLayout centerContent, LinearLayout eventDetail, ImageView startTrackImage) {
		this.activity = activity;
		this.tabHost = tabHost;
		this.tabContent = tabContent;
		this.centerContent = centerContent;
		this.eventDetail = eventDetail;
		this.startTrackImage = startTrackImage;
	}

	public boolean isEventMapPage() {
		return eventMapPage;
	}

	public void open(Intent intent, TextView titleView) {
		eventMapPage = intent.getBooleanExtra("PAGE_FOR_MAP", true);
		if (!eventMapPage) {
			return;
		}
		String title = intent.getStringExtra("PAGE_TITLE");
		if (titleView != null && title != null) {
			titleView.setText(title);
		}
		tabHost.setVisibility(View.GONE);
		tabContent.setVisibility(View.GONE);
		centerContent.setVisibility(View.VISIBLE);
		startTrackImage.setVisibility(View.GONE);
		showTrack(intent.getStringExtra("TRACK_NAME"));
	}

	/**
	 * A track picked in the track list (by its name) is drawn on the map, which is centred on it.
	 */
	private void showTrack(String trackName) {
		if (TextUtils.isEmpty(trackName)) {
			return;
		}
		TrackStore store = TrackRecorder.getInstance().trackStore;
		Cursor cursor = store.rawQuery("SELECT track_create_time FROM track WHERE trackName = ?", new String[]{trackName});
		String createTime = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		List<TrackPoint> points = store.getPoints(createTime);
		if (points.isEmpty()) {
			return;
		}
		TrackData trackData = new TrackData();
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (TrackPoint point : points) {
			trackData.add(point.getLongitude(), point.getLatitude());
			minX = Math.min(minX, point.getLongitude());
			maxX = Math.max(maxX, point.getLongitude());
			minY = Math.min(minY, point.getLatitude());
			maxY = Math.max(maxY, point.getLatitude());
		}
		MapControl mapControl = activity.getMapControl();
		mapControl.getGeoMap().getTrackLayer().setTrackData(trackData);
		mapControl.centerAt((minX + maxX) / 2, (minY + maxY) / 2);
		mapControl.refresh();
	}

	public void close(View titleFunctionView) {
		eventMapPage = false;
		titleFunctionView.setVisibility(View.GONE);
		eventDetail.setVisibility(View.GONE);
		tabHost.setVisibility(View.VISIBLE);
		MapControl mapControl = activity.getMapControl();
		mapControl.getGeoMap().getTrackLayer().setTrackData(mapControl.getGeoMap().getTrackData());
		activity.showMapMode();
	}

	public void release() {
		eventMapPage = false;
	}

	public double getMapScale() {
		return mapScale;
	}

	public void setRemoteVersion(int remoteVersion) {
		this.remoteVersion = remoteVersion;
	}

}
