package com.zallabex.zmnmodule.log;

import android.content.Context;

import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.NetworkUtils;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.LoginState;

/**
 * Runs a while after the main screen opens: a user who logged in offline is logged in online again
 * (silently) once the network is there.
 */
public class LoginTimeoutChecker {
	public void check(Context context) {
		if (LoginState.getInstance().getState() == 1 && NetworkUtils.isNetworkAvailable()) {
			Logger.log("离线登录，网络可用，重新在线登录");
			new LoginManager().login();
		}
	}
}
