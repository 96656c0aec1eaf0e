package com.zallabex.zmnmodule.utils.weight;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.core.status.LocationProvider;

import main.cn.forestar.mapzone.map_controls.gis.layer.overlay.Overlay;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Patrol overlay of the main map: the patrol member's last position as a dot.
 */
public class PatrolOverlay extends Overlay {
	private final XHMainActivity activity;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PatrolOverlay(XHMainActivity activity) {
		this.activity = activity;
		paint.setColor(Color.BLUE);
	}

	@Override
	public void draw(Canvas canvas, MapControl mapControl) {
		double lon = LocationProvider.getInstance().getLongitude();
		double lat = LocationProvider.getInstance().getLatitude();
		if (lon > 0 || lat > 0) {
			float[] p = mapControl.toScreen(lon, lat);
			canvas.drawCircle(p[0], p[1], 10f, paint);
		}
	}
}
