package com.zallabex.zmnmodule.log.network;

import android.app.Activity;

import com.calvira.dradavo.util.Logger;

import java.io.IOException;

import com.zallabex.zmnmodule.utils.net.HttpConstatnt;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the coordinate system of the user's tracks (from spatialreference.cfg) to the data server.
 */
public class TrackUploader {
	private static final TrackUploader instance = new TrackUploader();
	private final OkHttpClient client = new OkHttpClient();

	public static TrackUploader getInstance() {
		return instance;
	}

	public void uploadCoordinateSystem(Activity activity, String orgId, String userId, String orgBh,
			String zqcode, String serverAddress, String phone) {
		FormBody body = new FormBody.Builder()
				.add("org_id", orgId == null ? "" : orgId)
				.add("user_id", userId == null ? "" : userId)
				.add("org_bh", orgBh == null ? "" : orgBh)
				.add("zqcode", zqcode)
				.add("user_phone_num", phone == null ? "" : phone)
				.build();
		Request request = new Request.Builder()
				.url("http://" + serverAddress + "/" + HttpConstatnt.ROOT_PROJECT_SERVICE + "/uploadCoordinateSystem.do")
				.post(body).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.log("上传轨迹坐标系失败：" + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				Logger.log("上传轨迹坐标系：" + response.code());
				response.close();
			}
		});
	}
}
