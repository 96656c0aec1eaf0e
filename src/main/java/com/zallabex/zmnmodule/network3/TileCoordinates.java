package com.zallabex.zmnmodule.network3;

import com.zallabex.zmnmodule.core.status.LocationProvider;

/**
 * Web-Mercator tile (x, y) at zoom 16 of the device's last position; {0, 0} without a fix.
 */
public class TileCoordinates {
	public static final int ZOOM = 16;

	public static int[] getCurrent() {
		double lon = LocationProvider.getInstance().getLongitude();
		double lat = LocationProvider.getInstance().getLatitude();
		if (lon == -1 && lat == -1) {
			return new int[]{0, 0};
		}
		int n = 1 << ZOOM;
		int x = (int) Math.floor((lon + 180.0) / 360.0 * n);
		double latRad = Math.toRadians(lat);
		int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
		return new int[]{x, y};
	}
}
