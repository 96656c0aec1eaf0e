package com.zallabex.zmnmodule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Explains the address book and calling from it.
 */
public class CallPhoneExplainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("通讯录说明");
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText("通讯录列出本单位的人员，点击人员可直接拨打电话。");
		setContentView(text);
	}
}
