package com.zallabex.zmnmodule.activity;

import android.app.ExpandableListActivity;
import android.os.Bundle;

import com.zallabex.zmnmodule.adapter.TimelineAdapter;

/**
 * List of the stored notices (通知公告), grouped by day.
 */
public class NoticeListActivity extends ExpandableListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("通知公告");
		TimelineAdapter adapter = new TimelineAdapter(this);
		setListAdapter(adapter);
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			getExpandableListView().expandGroup(i);
		}
	}
}
