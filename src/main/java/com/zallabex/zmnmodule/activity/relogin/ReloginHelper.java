package com.zallabex.zmnmodule.activity.relogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The dialog shown while the session is renewed; the main screen ignores touches while it shows.
 */
public class ReloginHelper {
	private static Dialog dialog;
	private Context context;

	public ReloginHelper(Context context) {
		this.context = context;
	}

	/**
	 * Background re-login reported an error: ask the user to sign in again, then open the login screen.
	 */
	public void start() {
		if (dialog != null && dialog.isShowing()) {
			Activity owner = dialog.getOwnerActivity();
			if (owner == null || !(owner.isFinishing() || owner.isDestroyed())) {
				return;
			}
		}
		dialog = new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("登录信息已失效，请重新登录。")
				.setCancelable(false)
				.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						Intent intent = new Intent();
						intent.setClassName(context, "com.zallabex.zmnmodule.activity.XhLoginActivity");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				})
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (dialog == d) {
					dialog = null;
				}
			}
		});
		dialog.show();
	}

	public static Dialog getDialog() {
		return dialog;
	}

}
