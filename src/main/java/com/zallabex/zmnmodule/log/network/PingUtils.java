package com.zallabex.zmnmodule.log.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 检查服务器是否可达：解析地址中的主机名并探测主机，结果回到主线程
 */
public class PingUtils {

    private static final int TIMEOUT = 3000;

    public interface PingCallback {
        void onPingResult(boolean connected, String message);
    }

    public static void ping(final String url, final PingCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                String message;
                try {
                    String host = Uri.parse(url).getHost();
                    if (host == null) {
                        host = Uri.parse("//" + url).getHost();
                    }
                    if (host == null) {
                        throw new UnknownHostException(String.valueOf(url));
                    }
                    InetAddress address = InetAddress.getByName(host);
                    connected = address.isReachable(TIMEOUT);
                    message = host + "(" + address.getHostAddress() + ")" + (connected ? " 可达" : " 不可达");
                } catch (Exception e) {
                    connected = false;
                    message = String.valueOf(e.getMessage());
                }
                final boolean result = connected;
                final String text = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPingResult(result, text);
                    }
                });
            }
        }).start();
    }
}
