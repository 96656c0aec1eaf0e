package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mzmap.core.engine.geo.base.data.feature.Feature;

/**
 * Attribute panel of the selected features.
 */
public class EditAttributeFragment extends Fragment {
	private ArrayList<Feature> features = new ArrayList<Feature>();

	public void setFeatures(ArrayList<Feature> features) {
		this.features = features;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setText("属性");
		return view;
	}
}
