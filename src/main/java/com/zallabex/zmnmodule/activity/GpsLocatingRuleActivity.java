package com.zallabex.zmnmodule.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Help page: how GPS fixes are used for the patrol track.
 */
public class GpsLocatingRuleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("定位规则");
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText("GPS精度在50米以内时轨迹正常记录；网络定位的位置不记入轨迹；请在开阔地带等待卫星信号。");
		setContentView(text);
	}
}
