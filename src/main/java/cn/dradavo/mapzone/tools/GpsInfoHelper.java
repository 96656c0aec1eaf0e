package cn.dradavo.mapzone.tools;

import android.app.Activity;
import android.app.AlertDialog;

import com.zallabex.zmnmodule.core.status.LocationProvider;

/**
 * Shows the current GPS fix (from the GPS status row).
 */
public class GpsInfoHelper {
	public static void showGpsInfo(Activity activity) {
		double lon = LocationProvider.getInstance().getLongitude();
		double lat = LocationProvider.getInstance().getLatitude();
		String msg = lon > 0 || lat > 0 ? "经度：" + lon + "\n纬度：" + lat : "尚未定位";
		new AlertDialog.Builder(activity).setTitle("GPS信息").setMessage(msg).setPositiveButton("确定", null).show();
	}
}
