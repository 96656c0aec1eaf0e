package com.zallabex.zmnmodule.core.track;

import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.patrolcards.bean.LocationBean;

/**
 * Patrol-card status row of the main screen: connection text (1 connected, 2 connecting or last
 * card), battery level, sync progress and the count of positions received from the card.
 */
public class LocationNotifier {
	private final XHMainActivity activity;
	private boolean tracking;
	private boolean hasLocation;
	private int level = -1;

	public LocationNotifier(XHMainActivity activity) {
		this.activity = activity;
	}

	private void setText(int id, String text) {
		TextView view = (TextView) activity.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	public void showNotice(int type, String text) {
		setText(R.id.bt_blueth_connect, text);
		setText(R.id.tv_patrol_card_state, type == 1 ? "已连接" : "未连接");
	}

	public void updateNotice(int total, int current, boolean received) {
		if (received) {
			hasLocation = true;
		}
		setText(R.id.patrol_cards_info, total > 0 ? current + "/" + total : "");
	}

	public boolean hasLocation() {
		return hasLocation;
	}

	public void setTracking(boolean tracking) {
		this.tracking = tracking;
		if (tracking) {
			hasLocation = false;
		}
	}

	public void setLevel(int level) {
		this.level = level;
		setText(R.id.electric_quantity, level + "%");
	}

	public void setProgress(int percent) {
		setText(R.id.process_hint, percent + "%");
	}

	public void showSample(LocationBean sample) {
		hasLocation = true;
		setText(R.id.tv_location_lonlat, sample.getLongitude() + "," + sample.getLatitude());
	}
}
