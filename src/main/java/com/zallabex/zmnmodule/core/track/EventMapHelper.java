package com.zallabex.zmnmodule.core.track;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.zallabex.zmnmodule.activity.XHMainActivity;

/**
 * Event map page of the main screen: opened by an intent with PAGE_FOR_MAP (its title in
 * PAGE_TITLE) to pick a place for an event; hides the tabs while open.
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
	}

	public void close(View titleFunctionView) {
		eventMapPage = false;
		titleFunctionView.setVisibility(View.GONE);
		eventDetail.setVisibility(View.GONE);
		tabHost.setVisibility(View.VISIBLE);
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

	public int getRemoteVersion() {
		return remoteVersion;
	}
}
