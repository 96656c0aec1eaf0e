package com.zallabex.zmnmodule.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.popup.AddMenuPopup;

/**
 * Collect tab of the main screen: the page where records are collected at the current position;
 * it opens the add-record menu (AddMenuPopup), whose close button returns to the map tab.
 */
public class CollectFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_collect, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		final View view = getView();
		view.post(new Runnable() {
			@Override
			public void run() {
				if (isResumed()) {
					new AddMenuPopup(getActivity(), view).showAtAnchor();
				}
			}
		});
	}
}
