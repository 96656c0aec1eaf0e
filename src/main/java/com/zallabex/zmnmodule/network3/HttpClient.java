package com.zallabex.zmnmodule.network3;

import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 发送 network3 请求：参数以表单 POST 到 handler 的地址，有文件时用 multipart
 *
 * 返回值 &lt;0 表示未发送
 */
public class HttpClient {
    private static HttpClient instance;
    private final OkHttpClient client;

    private HttpClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(HttpConstatnt.HTTP_CONNECT_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(HttpConstatnt.HTTP_READTIME_OUT, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpConstatnt.HTTP_WRITETIME_OUT, TimeUnit.MILLISECONDS)
                .build();
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public int execute(ResponseHandler handler) {
        return enqueue(handler.getUrl(), handler.getHeaders(), handler.getFile(), handler);
    }

    public int executeOnLooper(LooperResponseHandler handler) {
        return enqueue(handler.getUrl(), handler.getHeaders(), null, handler);
    }

    /**
     * 延迟半秒后发送
     */
    public int executeDelayed(final ResponseHandler handler) {
        AppExecutor.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(handler);
            }
        }, 500);
        return 0;
    }

    /**
     * 同步发送，返回响应体文本（失败返回 null）
     */
    public String executeForString(ResponseHandler handler) {
        try {
            Response response = client.newCall(buildRequest(handler.getUrl(), handler.getHeaders(), handler.getFile())).execute();
            try {
                return response.body() == null ? null : response.body().string();
            } finally {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private int enqueue(String url, Map<String, String> params, File file, Callback callback) {
        try {
            client.newCall(buildRequest(url, params, file)).enqueue(callback);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private Request buildRequest(String url, Map<String, String> params, File file) throws IOException {
        RequestBody body;
        if (file != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            builder.addFormDataPart("file", file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            body = builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            body = builder.build();
        }
        return new Request.Builder().url(url).post(body).build();
    }
}
