/*
 * Singleton with network checks used before server calls. checkNetworkAndTip shows a toast or
 * starts a login and returns true when the caller should stop. isNetworkUnavailable applies
 * similar conditions without toasts or login, using a ConnectivityManager check in place of
 * NetworkMonitor.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvira.dradavo.util.NetworkUtils;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.LoginState;
import com.zallabex.zmnmodule.network2.NetworkMonitor;

public class NetworkChecker {
    private static NetworkChecker instance;

    public static NetworkChecker getInstance() {
        if (instance == null) {
            synchronized (NetworkChecker.class) {
                if (instance == null) {
                    instance = new NetworkChecker();
                }
            }
        }
        return instance;
    }

    /**
     * 检查网络状态，如果用户选择的是断网状态，则提示用户网络不可用，登录操作返回true，且不继续登录
     */
    public boolean checkNetworkAndTip(Context context) {

        // Returns true, each time with its own toast, when the network type is none or
        // NetworkUtils reports no network, and then when NetworkMonitor is not connected. While
        // LoginState is 1, it starts a login and also returns true, so the caller's action does
        // not continue. False means every check passed.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO ||
                !NetworkUtils.isNetworkAvailable()) {
            ToastUtil.show(context, "网络连接不可用，检查网络是否打开");
            return true;
        }
        if (!NetworkMonitor.getInstance().isConnected()) {
            ToastUtil.show(context, "网络连接不可用，检查网络是否连通");
            return true;
        }

        if (1 == LoginState.getInstance().getState()) {
            LoginManager loginManager = new LoginManager();
            loginManager.login();
            return true;
        }
        return false;
    }
    /**
     * 检测是否有可用的网络
     * @param context 上下文
     * @return 是否连通
     */
    public boolean isNetworkAvailable(Context context) {
        // A null context counts as no network. Otherwise the result is true only when an active
        // network exists and reports itself available.
        if (context == null) {
            return false;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            } else {
                return false;
            }
        }

    }

    /**
     * 无网络
     * @param context 上下文
     * @return boolean
     */
    public boolean isNetworkUnavailable(Context context) {
        // Follows the same order as checkNetworkAndTip, with the ConnectivityManager check in
        // place of NetworkMonitor. Login state 1 is only reported as true, without starting a
        // login.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isNetworkAvailable()) {
            return true;
        } else if (!isNetworkAvailable(context)) {
            return true;
        } else {
            return 1 == LoginState.getInstance().getState();
        }
    }

}
