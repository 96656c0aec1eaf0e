package com.zallabex.zmnmodule.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.calvira.dradavo.location.LocationListener;

/**
 * Location service of the main screen on old devices (API < 21): GPS fixes and satellite counts
 * of the system LocationManager, passed to the listener the activity sets.
 */
public class ZmnLocationService extends Service implements GpsStatus.Listener {
	private LocationListener listener;
	private LocationManager locationManager;
	private final android.location.LocationListener systemListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (listener != null) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (listener != null) {
				listener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (listener != null) {
				listener.onProviderDisabled(provider);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ZmnServiceBinder(this);
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, systemListener);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			locationManager.removeUpdates(systemListener);
		}
	}

	public void setLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onGpsStatusChanged(int event) {
		if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS || listener == null) {
			return;
		}
		GpsStatus status = locationManager.getGpsStatus(null);
		int count = 0;
		int used = 0;
		for (GpsSatellite s : status.getSatellites()) {
			count++;
			if (s.usedInFix()) {
				used++;
			}
		}
		listener.onSatelliteStatus(count, used);
	}
}
