package com.zallabex.zmnmodule.log;

import androidx.fragment.app.Fragment;

import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.fragment.HomeFragment;

/**
 * Info tab of the main screen: refreshes its page (functions, notices, patrol state) when shown.
 */
public class MessageTabHelper {
	private static MessageTabHelper instance;
	private final XHMainActivity activity;

	public MessageTabHelper(XHMainActivity activity) {
		this.activity = activity;
		instance = this;
	}

	public static MessageTabHelper getInstance() {
		return instance;
	}

	public void show() {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof HomeFragment && f.isAdded()) {
				((HomeFragment) f).refreshAdapter();
			}
		}
	}
}
