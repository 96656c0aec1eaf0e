package cn.dradavo.mapzone.view;

import android.widget.PopupWindow;

/**
 * Floating layer list of the map; one at a time.
 */
public class LayerPopupWindow {
	private static LayerPopupWindow instance = new LayerPopupWindow();
	private PopupWindow window;

	public static LayerPopupWindow getInstance() {
		return instance;
	}

	public void setWindow(PopupWindow window) {
		this.window = window;
	}

	public void dismiss() {
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
		window = null;
	}
}
