package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.activity.MainActivity;

/**
 * Photo wall of the selected features.
 */
public class PhotoWallFragment extends Fragment {
	private MainActivity activity;

	public PhotoWallFragment() {
	}

	public PhotoWallFragment(MainActivity activity) {
		this.activity = activity;
	}

	public void closePhotoWall() {
		if (isAdded()) {
			getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setText("照片墙");
		return view;
	}
}
