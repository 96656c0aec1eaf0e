package com.zallabex.zmnmodule.helper.network;

import android.provider.Settings;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.util.AppSettings;

/**
 * Request parameters about this device: its id (ANDROID_ID), kept under "device_id".
 */
public class RequestHelper {
	private static final RequestHelper instance = new RequestHelper();

	public static RequestHelper getInstance() {
		return instance;
	}

	public String getDeviceId() {
		String id = AppSettings.getInstance().getString("device_id", "");
		if (id.length() == 0 && MapzoneApplication.getInstance() != null) {
			id = Settings.Secure.getString(MapzoneApplication.getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (id != null) {
				AppSettings.getInstance().putString("device_id", id);
			}
		}
		return id == null ? "" : id;
	}
}
