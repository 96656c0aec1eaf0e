/*
 * Lets the user toggle automatic login and password remembering, saved as the booleans
 * "automatic_login" and "remember_password" in the private "user_info" preferences. onCreate_try
 * opens the preferences and their editor before initView reads the saved values into the
 * checkboxes. Tapping either row flips its checkbox and commits the new value at once.
 */
package com.zallabex.zmnmodule.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.R;

/**
 * 登录设置
 */
public class UserSettingActivity extends MzTitleBarActivity {

	/**
	 * Both fields are assigned in onCreate_try before initView runs, and initView reads and writes
	 * through them.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	/**
	 * 初始化自动登录和记住密码选项
	 */
	private void initView() {

		// 整行单击
		LinearLayout llZddl=(LinearLayout) findViewById(R.id.ll_zddl);
		final CheckBox cbZddl=(CheckBox) findViewById(R.id.cb_zddl);
		cbZddl.setChecked(pref.getBoolean("automatic_login", false));
		// 整行单击
		LinearLayout llJzmm=(LinearLayout) findViewById(R.id.ll_jzmm);
		final CheckBox cbJzmm=(CheckBox) findViewById(R.id.cb_jzmm);
		cbJzmm.setChecked(pref.getBoolean("remember_password", false));

		/**
		 * 单击自动登录
		 */
		llZddl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole row acts as the toggle, and the saved value is read back from the
				// checkbox after the flip.
				if (cbZddl.isChecked()) {
					cbZddl.setChecked(false);
				} else {
					cbZddl.setChecked(true);
				}
				editor.putBoolean("automatic_login", cbZddl.isChecked());//保存勾选状态
				// commit writes synchronously, so the choice is already saved when the activity
				// closes.
				editor.commit();
			}
		});
		/**
		 * 单击记住密码
		 */
		llJzmm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cbJzmm.isChecked()) {
					cbJzmm.setChecked(false);
				} else {
					cbJzmm.setChecked(true);
				}
				editor.putBoolean("remember_password", cbJzmm.isChecked());//保存勾选状态
				editor.commit();
			}
		});
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {

		super.onCreate_try(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		this.setTitle("登录设置");
		
		setTitleText("登录设置");

		Logger.log(  "TianDiTuTokenSettingActivity，登录设置");
		// This must run before initView, which reads the stored values through pref.
		pref = getSharedPreferences("user_info", MODE_PRIVATE);
		editor = pref.edit();

		initView();
	}
	
}
