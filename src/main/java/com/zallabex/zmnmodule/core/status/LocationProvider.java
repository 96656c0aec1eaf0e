package com.zallabex.zmnmodule.core.status;

/**
 * Last fix of the device (longitude/latitude, -1 = no fix yet) and its address text.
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
}
