/*
 * Tracks connectivity and drives automatic re-login and server rotation. register() attaches a
 * connectivity broadcast receiver to the application context, and each broadcast goes to
 * onNetworkChanged. That method records the status through onConnectionChanged and moves
 * LoginState between 0 and 1. Reconnecting while the state is 1 starts LoginManager.login(); a
 * result of 2 is posted to the handler, which starts ReloginHelper with the last context set.
 */
package com.zallabex.zmnmodule.network2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvira.dradavo.util.NetworkUtils;
import com.zallabex.zmnmodule.activity.relogin.ReloginHelper;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.LoginState;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor implements NetworkChangeListener {
    private static NetworkMonitor instance;
    private boolean connected = false;
    private Context context;
    private Context registeredContext;
    /**
     * Counts consecutive disconnected reports; any connected report resets it to 0.
     */
    private int failureCount = 0;//网络连接失败次数

    List<ConnectionListener> listeners = new ArrayList<>();

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    private NetworkMonitor() {
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Listeners are told before the rotation check. The count must exceed 8, so the ninth
     * consecutive failure calls ensureSelected and restarts the count; eight failures followed by
     * a success leave the address unchanged.
     */
    public void onConnectionChanged(boolean connected) {
        this.connected = connected;

        if (!this.connected) {
            failureCount++;
            Log.d(PhoneUtils.defaultValue, "接口连接失败");
        } else {
            failureCount = 0;
        }

        for (ConnectionListener listener : listeners) {
            listener.onStatusChanged(connected);
        }

        if (failureCount > 8) {//连续失败过多时切换服务器地址
            ServerAddressManager.getInstance().ensureSelected();
            failureCount = 0;
        }
    }

    /**
     * 设置上下文
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 设置上下文，并监听系统的网络变化（网络恢复时由 onNetworkChanged 重新登录）
     */
    public void register(Context context) {
        setContext(context);
        Context app = context.getApplicationContext();
        // Registers only once per application context; a repeated call with the same application
        // only replaces context.
        if (registeredContext != app) {
            registeredContext = app;
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    onNetworkChanged(c);
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onNetworkChanged(Context context) {
        Log.i(PhoneUtils.defaultValue, "网络发生变化......");

        if (NetworkUtils.getNetworkType().equals(NetworkUtils.NetworkType.NETWORK_NO)) {
            onConnectionChanged(false);
            // Only state 0 is turned into 1, so the next reconnect knows to log in again. A state
            // of -1 is left alone and never triggers automatic login.
            if (LoginState.getInstance().getState() == 0) {
                LoginState.getInstance().setState(1);
            }
        } else {
            onConnectionChanged(true);
            if (LoginState.getInstance().getState() == 1) {
                LoginManager loginManager = new LoginManager();
                //自动登录结果处理
                loginManager.setCallback(new LoginManager.LoginCallback() {
                    @Override
                    public void onResult(int result, String data) {
                        if (result == 2) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
                loginManager.login();
            }
        }
    }

    /**
     * Built with the Looper of the thread that first calls getInstance, so ReloginHelper starts on
     * that thread whichever thread delivered the login result.
     */
    private Handler handler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                new ReloginHelper(context).start();
            }
        }
    };
}
