package com.zallabex.zmnmodule.core.track;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.activity.XHMainActivity;

import java.util.HashMap;

import mz.map.engine.core.api.geo.geometry.Geometry;
import mz.map.engine.core.api.geo.sketch.tool.SketchTool;

/**
 * Event editing on the main map: the values of the event being recorded (type, description,
 * area, shape) and the clear / centre point / finish / delete actions on its sketch.
 */
public class EventEditor {
	private final XHMainActivity activity;
	private final LinearLayout editLayout;
	private final ImageView clearImage;
	private final ImageView centerImage;
	private final ImageView finishImage;
	private final RelativeLayout pointInputLayout;
	private final EditText areaInput;
	private final HashMap<String, String> values = new HashMap<String, String>();
	private SketchTool sketchTool;

	public EventEditor(XHMainActivity activity, LinearLayout editLayout, ImageView clearImage, ImageView centerImage,
			ImageView finishImage, RelativeLayout pointInputLayout, EditText areaInput) {
		this.activity = activity;
		this.editLayout = editLayout;
		this.clearImage = clearImage;
		this.centerImage = centerImage;
		this.finishImage = finishImage;
		this.pointInputLayout = pointInputLayout;
		this.areaInput = areaInput;
	}

	public void setSketchTool(SketchTool sketchTool) {
		this.sketchTool = sketchTool;
	}

	public void start(String type, String description) {
		values.put("type", type);
		values.put("description", description == null ? "" : description);
		refresh();
	}

	public String getValue(String key) {
		String v = values.get(key);
		return v == null ? "" : v;
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	/** Finish is offered only when the sketch has points. */
	public void refresh() {
		boolean hasPoints = sketchTool != null && !sketchTool.getPoints().isEmpty();
		finishImage.setEnabled(hasPoints);
		clearImage.setEnabled(hasPoints);
	}

	public void showPointInput() {
		pointInputLayout.setVisibility(View.VISIBLE);
	}

	public void hidePointInput() {
		pointInputLayout.setVisibility(View.GONE);
	}

	public void onPointAdded(String value) {
		values.put("point", value);
		refresh();
	}

	public void clear() {
		if (sketchTool != null) {
			sketchTool.executeCommand(SketchTool.COMMAND_CLEAR_POINTS);
		}
		refresh();
	}

	public void addCenterPoint() {
		if (sketchTool != null) {
			sketchTool.executeCommand(SketchTool.COMMAND_CENTER_POINT);
		}
		refresh();
	}

	public void deleteSelected() {
		if (sketchTool != null) {
			sketchTool.executeCommand(SketchTool.COMMAND_UNDO);
		}
		refresh();
	}

	/** Keeps the sketch as the event's shape (WKT) and its area input, then returns to the map. */
	public void finish() {
		if (sketchTool == null) {
			return;
		}
		Geometry geometry = sketchTool.getGeometry();
		if (geometry != null) {
			values.put("shape", geometry.toWkt());
		}
		String area = areaInput.getText().toString();
		if (!TextUtils.isEmpty(area)) {
			values.put("area", area);
		}
		Logger.log("事件绘制完成：" + values.get("shape"));
		hidePointInput();
		editLayout.setVisibility(View.GONE);
		activity.showMapMode();
	}
}
