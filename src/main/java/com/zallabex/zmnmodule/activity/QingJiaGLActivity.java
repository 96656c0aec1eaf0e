package com.zallabex.zmnmodule.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Leave management page.
 */
public class QingJiaGLActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("请假管理");
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText("请假管理");
		setContentView(text);
	}
}
