package com.zallabex.zmnmodule.core.track;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.popup.AddMenuPopup;
import com.zallabex.zmnmodule.utils.constant.AppConstant;

import java.util.HashMap;

import mz.map.engine.core.api.geo.geometry.Geometry;
import mz.map.engine.core.api.geo.sketch.tool.SketchTool;

/**
 * Event editing on the main map: the values of the event being recorded (type, description,
 * area, shape) and the clear / centre point / finish / delete actions on its sketch. Finish hands
 * the shape (WKT) to the next add form and opens the add-record menu.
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
	/** The point of a point sketch (the sketch tool lets go of its point once it is added). */
	private Geometry point;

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
		values.remove("area");
		values.remove("point");
		areaInput.setText("");
		point = null;
		AppSettings.getInstance().putString(AppConstant.WKT, "");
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
		boolean hasPoints = point != null || (sketchTool != null && !sketchTool.getPoints().isEmpty());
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
		point = sketchTool.getGeometry();
		refresh();
	}

	public void clear() {
		point = null;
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
		if (point != null) {
			point = null;
			activity.onPointFeatureRemoved();
			return;
		}
		if (sketchTool != null) {
			sketchTool.executeCommand(SketchTool.COMMAND_UNDO);
		}
		refresh();
	}

	/**
	 * Keeps the sketch as the event's shape (WKT) and its area input, returns to the map and opens
	 * the add-record menu; the form opened from it takes the shape.
	 */
	public void finish() {
		if (sketchTool == null) {
			return;
		}
		Geometry geometry = point != null ? point : sketchTool.getGeometry();
		if (geometry == null) {
			return;
		}
		values.put(AppConstant.WKT, geometry.toWkt());
		AppSettings.getInstance().putString(AppConstant.WKT, geometry.toWkt());
		String area = areaInput.getText().toString();
		if (!TextUtils.isEmpty(area)) {
			values.put("area", area);
		}
		Logger.log("事件绘制完成：" + values.get(AppConstant.WKT));
		hidePointInput();
		editLayout.setVisibility(View.GONE);
		activity.getMapControl().setCurrentTool(null);
		activity.showMapMode();
		new AddMenuPopup(activity, editLayout).showAtAnchor();
	}
}
