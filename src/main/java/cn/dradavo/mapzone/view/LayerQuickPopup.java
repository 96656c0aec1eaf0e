package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.utils.net.GetTeammateTask;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import mz.map.engine.core.api.geo.layer.Layer;

/**
 * Quick layer switch of the map: one check box per layer of the map, one for the base map and one for my teammates.
 */
public class LayerQuickPopup {
	public static final String BASE_MAP = "天地图行政图";
	private final Activity activity;
	private final MapControl mapControl;
	private final LinearLayout content;
	private final PopupWindow window;

	public LayerQuickPopup(Activity activity, MapControl mapControl) {
		this.activity = activity;
		this.mapControl = mapControl;
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(24, 24, 24, 24);
		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		window.setOutsideTouchable(true);
	}

	public void show() {
		refresh();
		window.showAtLocation(activity.getWindow().getDecorView(), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
		LayerPopupWindow.getInstance().setWindow(window);
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public void dismiss() {
		window.dismiss();
	}

	public void setDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public LinearLayout getContentView() {
		return content;
	}

	public void refresh() {
		content.removeAllViews();
		TextView title = new TextView(activity);
		title.setText("快捷图层");
		content.addView(title);
		CheckBox base = new CheckBox(activity);
		base.setText(BASE_MAP);
		base.setChecked(mapControl.getTileLayerManager().isLayerVisible(BASE_MAP));
		base.setOnCheckedChangeListener((CompoundButton b, boolean checked) -> {
			mapControl.getTileLayerManager().setLayerVisible(BASE_MAP, checked);
			mapControl.refresh();
		});
		content.addView(base);
		// 我的队友：地图上显示附近队友（GetTeammateTask 按 IS_VISIBLE_MY_TEAMMATE 查询或移除）
		CheckBox mates = new CheckBox(activity);
		mates.setText("我的队友");
		mates.setChecked(AppSettings.getInstance().getBoolean("IS_VISIBLE_MY_TEAMMATE", false));
		mates.setOnCheckedChangeListener((CompoundButton b, boolean checked) -> {
			AppSettings.getInstance().putBoolean("IS_VISIBLE_MY_TEAMMATE", checked);
			if (checked) {
				GetTeammateTask.getInstance(activity).start();
			} else {
				GetTeammateTask.getInstance(activity).stop();
			}
		});
		content.addView(mates);
		for (final Layer layer : mapControl.getGeoMap().getLayers()) {
			CheckBox box = new CheckBox(activity);
			box.setText(layer.getName());
			box.setChecked(layer.isVisible());
			box.setOnCheckedChangeListener((CompoundButton b, boolean checked) -> {
				layer.setVisible(checked);
				mapControl.refresh();
			});
			content.addView(box);
		}
	}
}
