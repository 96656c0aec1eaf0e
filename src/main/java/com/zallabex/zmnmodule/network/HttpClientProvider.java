package com.zallabex.zmnmodule.network;

import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Retrofit 使用的 OkHttpClient
 */
public class HttpClientProvider {
    private static HttpClientProvider instance;
    private final OkHttpClient client;

    private HttpClientProvider() {
        client = new OkHttpClient.Builder()
                .connectTimeout(HttpConstatnt.HTTP_CONNECT_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(HttpConstatnt.HTTP_READTIME_OUT, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpConstatnt.HTTP_WRITETIME_OUT, TimeUnit.MILLISECONDS)
                .build();
    }

    public static synchronized HttpClientProvider getInstance() {
        if (instance == null) {
            instance = new HttpClientProvider();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
