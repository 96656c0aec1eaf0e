package com.zallabex.zmnmodule.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Help page of the patrol card; extra type "location_notice" explains the satellite search.
 */
public class CardExplainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		if ("location_notice".equals(getIntent().getStringExtra("type"))) {
			setTitle("卫星信号说明");
			text.setText("长时间未能搜索到卫星信号：请到室外开阔处，远离高楼和树木遮挡，保持巡护卡或手机朝上。");
		} else {
			setTitle("巡护卡说明");
			text.setText("巡护卡开机后通过蓝牙与手机连接，巡护结束后同步轨迹。");
		}
		setContentView(text);
	}
}
