package com.zallabex.zmnmodule.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP客户端封装类
 * 提供同步HTTP请求方法，使用OkHttp实现
 */
public class HttpClientWrapper {

    /** OkHttp客户端实例 */
    private OkHttpClient client;

    /**
     * 构造函数
     * 初始化OkHttp客户端，配置超时时间
     *
     * @param connectTimeout 连接超时时间（毫秒）
     * @param readTimeout 读取超时时间（毫秒）
     * @param writeTimeout 写入超时时间（毫秒）
     */
    public HttpClientWrapper(int connectTimeout, int readTimeout, int writeTimeout) {
        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * 同步执行HTTP请求
     * 使用OkHttp的newCall方法同步执行请求
     *
     * @param request OkHttp的Request对象
     * @return OkHttp的Response对象
     * @throws IOException 当网络请求失败时抛出
     */
    public Response execute2(Request request) throws IOException {
        return client.newCall(request).execute();
    }

}
