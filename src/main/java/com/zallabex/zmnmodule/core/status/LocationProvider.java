package com.zallabex.zmnmodule.core.status;

import cn.dradavo.mapzone.application.MapzoneApplication;

import mapcore.geometry.Bounds;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Last fix of the device (longitude/latitude, -1 = no fix yet), its address text, and the bounds a
 * reported position must lie in (the extent the main map shows).
 */
public class LocationProvider {
	private static final LocationProvider instance = new LocationProvider();
	private double longitude = -1;
	private double latitude = -1;
	private String address = "";

	public static LocationProvider getInstance() {
		return instance;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address == null ? "" : address;
	}

	/** The extent of the main map in longitude/latitude; the whole world when no map is shown. */
	public Bounds getBounds() {
		MapzoneApplication app = MapzoneApplication.getInstance();
		MapControl map = app == null ? null : app.getMainMapControl();
		if (map == null || map.getWidth() == 0 || map.getHeight() == 0) {
			return new Bounds(-180, -90, 180, 90);
		}
		double[] a = map.toMap(0, 0);
		double[] b = map.toMap(map.getWidth(), map.getHeight());
		return new Bounds(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
	}
}
