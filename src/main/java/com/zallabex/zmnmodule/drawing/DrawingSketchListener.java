package com.zallabex.zmnmodule.drawing;

import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.sketch.SketchButtonHandler;

import mz.map.engine.core.api.geo.sketch.tool.SketchTool;
import mz.map.engine.core.api.geo.sketch.tool.SketchType;

/**
 * Sketch listener of the event editor: the kind of geometry the event takes, and a refresh of the
 * editor on each change of the sketch.
 */
public class DrawingSketchListener implements SketchTool.SketchListener {
	private final XHMainActivity activity;
	private final DrawingLayer layer;
	private final SketchType sketchType;
	private final SketchButtonHandler buttonHandler;

	public DrawingSketchListener(XHMainActivity activity, DrawingLayer layer, SketchType sketchType,
			SketchButtonHandler buttonHandler) {
		this.activity = activity;
		this.layer = layer;
		this.sketchType = sketchType;
		this.buttonHandler = buttonHandler;
	}

	@Override
	public SketchType getSketchType() {
		return sketchType;
	}

	@Override
	public void onSketchChanged(SketchTool tool) {
		activity.refreshEventEdit();
	}

	public DrawingLayer getLayer() {
		return layer;
	}
}
