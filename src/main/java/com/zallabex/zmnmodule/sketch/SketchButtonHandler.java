package com.zallabex.zmnmodule.sketch;

import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.TextIconButton;

import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.utils.constant.AppConstant;

import mz.map.engine.core.api.geo.sketch.tool.SketchTool;

/**
 * Buttons of the event sketch tool bar: a point or a line event (starts the event sketch), free-hand
 * points, the map centre as a point.
 */
public class SketchButtonHandler {
	private final XHMainActivity activity;
	private final SketchTool sketchTool;
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!(v instanceof TextIconButton) || ((TextIconButton) v).getBean() == null) {
				return;
			}
			int icon = ((TextIconButton) v).getBean().getIconId();
			if (icon == R.drawable.ic_geometry_point || icon == R.drawable.ic_geometry_polyline) {
				activity.startEventEdit(icon == R.drawable.ic_geometry_point
						? AppConstant.EVENT_EDITOR_DIAN : AppConstant.EVENT_EDITOR_XIAN, "");
				return;
			} else if (icon == R.drawable.ic_sketch_freehand) {
				sketchTool.executeCommand(SketchTool.COMMAND_FREEHAND_POINT);
			} else if (icon == R.drawable.btn_dxm) {
				sketchTool.executeCommand(SketchTool.COMMAND_CENTER_POINT);
			}
			activity.refreshEventEdit();
		}
	};

	public SketchButtonHandler(XHMainActivity activity, SketchTool sketchTool) {
		this.activity = activity;
		this.sketchTool = sketchTool;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}
}
