package com.zallabex.zmnmodule.login.net.interceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 记录请求地址、返回码与耗时
 */
public class LoggingInterceptor implements Interceptor {
    private final String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Log.i(tag, "请求：" + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        Log.i(tag, "返回：" + response.code() + " " + request.url() + " 用时" + (System.nanoTime() - start) / 1000000 + "ms");
        return response;
    }
}
