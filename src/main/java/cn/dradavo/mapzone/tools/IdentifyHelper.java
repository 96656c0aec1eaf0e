package cn.dradavo.mapzone.tools;

import android.app.Activity;
import android.widget.Toast;

import com.calvira.dradavo.util.AppSettings;

/**
 * Switches the identify (tap a feature for its details) mode of the map.
 */
public class IdentifyHelper {
	public static void showIdentify(Activity activity) {
		boolean open = !AppSettings.getInstance().getBoolean("identify_is_open", true);
		AppSettings.getInstance().putBoolean("identify_is_open", open);
		Toast.makeText(activity, open ? "已打开要素查看" : "已关闭要素查看", Toast.LENGTH_SHORT).show();
	}
}
