package cn.dradavo.mapzone.controller;

import cn.dradavo.mapzone.activity.BaseMainActivity;

/**
 * Tool state of the map screen (0 browse, 2 create, 5 attributes, 6 select, 18 rolling shutter, ...).
 * A change is reported to the activity as onGnssStateChanged(old, new).
 */
public class ShutterController {
	private static ShutterController instance;
	private BaseMainActivity activity;
	private int state = 0;

	public static synchronized ShutterController getInstance() {
		if (instance == null) {
			instance = new ShutterController();
		}
		return instance;
	}

	public void setActivity(BaseMainActivity activity) {
		this.activity = activity;
		this.state = 0;
	}

	public int getState() {
		return state;
	}

	public void setState(int newState) {
		int old = state;
		state = newState;
		if (activity != null) {
			activity.onGnssStateChanged(old, newState);
		}
	}
}
