package cn.dradavo.mapzone.wiget;

import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.controller.ShutterController;

/**
 * Fills the edit tool bar of the plain map screen for the current sketch.
 */
public class SketchEditToolBarAdapter {
	private final MainActivity activity;
	private final ShutterController controller;
	private Object sketch;
	private int mode;

	public SketchEditToolBarAdapter(MainActivity activity, ShutterController controller) {
		this.activity = activity;
		this.controller = controller;
	}

	public void init() {
		activity.createSketchToolbar();
	}

	public void setSketch(Object sketch) {
		this.sketch = sketch;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
