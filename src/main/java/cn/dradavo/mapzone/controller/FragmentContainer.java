package cn.dradavo.mapzone.controller;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * One frame of the map screen that shows one fragment at a time.
 */
public class FragmentContainer {
	private final int containerId;
	private Fragment current;

	public FragmentContainer(int containerId) {
		this.containerId = containerId;
	}

	public void show(Fragment fragment, FragmentActivity activity) {
		current = fragment;
		activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment)
				.commitAllowingStateLoss();
	}

	public void clear(FragmentActivity activity) {
		if (current != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
			current = null;
		}
	}

	public Fragment getCurrent() {
		return current;
	}
}
