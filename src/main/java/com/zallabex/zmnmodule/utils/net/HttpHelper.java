package com.zallabex.zmnmodule.utils.net;

import com.zallabex.zmnmodule.network3.HttpClient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * ZmnBusinessForRequest 的发送入口：请求交给 network3 的 HttpClient；文件下载为 GET 后返回响应流
 */
public class HttpHelper {
    private static HttpHelper instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /** 异步发送，结果交给请求的回调；&lt;0 表示未发送 */
    public int postForForm(NetRequest request) {
        return HttpClient.getInstance().execute(request.getHandler());
    }

    public int uploadFile(NetRequest request) {
        return HttpClient.getInstance().execute(request.getHandler());
    }

    /** 同步发送，返回响应体文本（失败为 null） */
    public String getSync(NetRequest request) throws IOException {
        return HttpClient.getInstance().executeForString(request.getHandler());
    }

    public String uploadFileExecute(NetRequest request) {
        return HttpClient.getInstance().executeForString(request.getHandler());
    }

    public InputStream DownloadFile(NetRequest request) throws IOException {
        return DownloadFile(request.getHandler().getUrl());
    }

    /** 下载地址的响应流（非 2xx 抛出 IOException） */
    public InputStream DownloadFile(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code());
        }
        return response.body().byteStream();
    }
}
