package com.zallabex.zmnmodule.activity.info;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.core.status.LocationProvider;

/**
 * Shows the collect page and fills it with the current position (where a new record will be placed).
 */
public class InfoPageLoader {
	private final Activity activity;
	private final View rootView;

	public InfoPageLoader(Activity activity, View rootView) {
		this.activity = activity;
		this.rootView = rootView;
	}

	public void load() {
		View page = rootView.findViewById(R.id.realtabcontent);
		if (page != null) {
			page.setVisibility(View.VISIBLE);
		}
		TextView view = (TextView) activity.findViewById(R.id.tv_collect_location);
		if (view == null) {
			return;
		}
		double lon = LocationProvider.getInstance().getLongitude();
		double lat = LocationProvider.getInstance().getLatitude();
		view.setText(lon > 0 || lat > 0 ? "当前位置：" + lon + "," + lat : "当前位置：未定位");
	}
}
