package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Large compass shown over the map when the small compass is tapped: direction, horizontal,
 * tilt and roll angles.
 */
public class CompassWindow {
	private static CompassWindow instance;
	private Context context;
	private PopupWindow popupWindow;
	private TextView infoView;
	private String info = "";

	public static synchronized CompassWindow getInstance() {
		if (instance == null) {
			instance = new CompassWindow();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
		this.popupWindow = null;
		this.infoView = null;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void updateCompassInfo(int azimuth, String direction, String horizontal, String tilt, String roll) {
		info = direction + "\n" + horizontal + "\n" + tilt + "\n" + roll;
		if (infoView != null) {
			infoView.setText(info);
		}
	}

	public void showCompass() {
		if (!(context instanceof Activity)) {
			return;
		}
		infoView = new TextView(context);
		infoView.setPadding(32, 32, 32, 32);
		infoView.setText(info);
		popupWindow = new PopupWindow(infoView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void setVisibility(int visibility) {
		if (visibility != View.VISIBLE && popupWindow != null) {
			popupWindow.dismiss();
		} else if (visibility == View.VISIBLE && (popupWindow == null || !popupWindow.isShowing())) {
			showCompass();
		}
	}
}
