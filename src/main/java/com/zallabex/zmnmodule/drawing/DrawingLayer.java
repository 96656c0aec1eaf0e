package com.zallabex.zmnmodule.drawing;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import mz.map.engine.core.api.control.touch.MapTouchListener;
import mz.map.engine.core.api.geo.geometry.Geometry;
import mz.map.engine.core.api.geo.layer.Layer;

/**
 * Map layer of the event being drawn: keeps the finished geometries of the event and draws them.
 */
public class DrawingLayer extends Layer implements MapTouchListener {
	private final Activity activity;
	private final List<Geometry> geometries = new ArrayList<Geometry>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DrawingLayer(Activity activity) {
		super("事件绘制");
		this.activity = activity;
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4f);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void clear() {
		geometries.clear();
	}

	@Override
	public void draw(Canvas canvas, MapControl mapControl) {
		for (Geometry g : geometries) {
			mapControl.drawGeometry(canvas, g, paint);
		}
	}

	@Override
	public boolean onMapTouch(MotionEvent event, double x, double y) {
		return false;
	}
}
