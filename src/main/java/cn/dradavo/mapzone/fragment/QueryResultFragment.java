package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.bean.QueryData;

/**
 * Query result panel (one record of a query result list).
 */
public class QueryResultFragment extends Fragment {
	private QueryData data;

	public static QueryResultFragment newInstance(int type, MainActivity activity, QueryData data) {
		QueryResultFragment fragment = new QueryResultFragment();
		fragment.data = data;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setText("查询结果");
		return view;
	}
}
