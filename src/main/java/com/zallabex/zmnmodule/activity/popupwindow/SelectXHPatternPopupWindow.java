package com.zallabex.zmnmodule.activity.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;

/**
 * Picks the patrol mode: phone patrol (0) or patrol card (1); the choice is stored under
 * "track_setting_pattern" and told to the listener.
 */
public class SelectXHPatternPopupWindow {
	public interface OnPatternSelectedListener {
		void onPatternSelected(int pattern);
	}

	private final Activity activity;
	private final OnPatternSelectedListener listener;
	private PopupWindow window;

	public SelectXHPatternPopupWindow(Activity activity, OnPatternSelectedListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void show() {
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(32, 32, 32, 32);
		content.addView(item("手机巡护", 0));
		content.addView(item("巡护卡巡护", 1));
		window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	private TextView item(String text, final int pattern) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setPadding(16, 24, 16, 24);
		view.setOnClickListener(v -> {
			AppSettings.getInstance().putInt("track_setting_pattern", pattern);
			window.dismiss();
			listener.onPatternSelected(pattern);
		});
		return view;
	}
}
