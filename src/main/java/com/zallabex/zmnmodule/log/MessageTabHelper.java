package com.zallabex.zmnmodule.log;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.fragment.HomeFragment;

/**
 * Info tab of the main screen: shows its page over the map and refreshes it (functions, notices,
 * patrol state).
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
		activity.centerContentLayoutTop.setVisibility(View.GONE);
		activity.sosButton.setVisibility(View.GONE);
		activity.tabContentLayout.setVisibility(View.VISIBLE);
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof HomeFragment && f.isAdded()) {
				((HomeFragment) f).refreshAdapter();
			}
		}
	}
}
