package com.zallabex.zmnmodule.sketch;

import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.TextIconButton;

import com.zallabex.zmnmodule.activity.XHMainActivity;

import mz.map.engine.core.api.geo.sketch.tool.SketchTool;

/**
 * Buttons of the event sketch tool bar: free-hand points, the map centre as a point.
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
			if (icon == R.drawable.ic_sketch_freehand) {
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
