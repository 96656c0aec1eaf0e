/*
 * Builds Retrofit proxies of ApiManage for the app's HTTP calls. getRetrofit creates one proxy on
 * first use and caches it, using the shared client from OkHttpClientHelper, a lenient Gson that
 * also writes nulls, and RxJava call adapters. createRetrofitFrom builds a new, uncached proxy
 * with the same setup against any base URL. createRetrofitWget builds a proxy on its own client
 * that carries a ProgressInterceptor and has no Gson converter. In both factories a null base URL
 * falls back to BASE_URL.
 */
package com.zallabex.zmnmodule.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallabex.zmnmodule.network.wget.ProgressInterceptor;
import com.zallabex.zmnmodule.network.wget.ProgressListener;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {
    /**
     * Cached proxy returned by getRetrofit; it stays null until the first call builds it.
     */
    private static ApiManage api;
    /**
     * A "/" is appended because Retrofit rejects base URLs that do not end with a slash.
     */
    private static String BASE_URL = HttpConstatnt.ROOT_IP_PORT_ROOT+"/";

    public static ApiManage getRetrofit() {
        if (api == null) {
            // serializeNulls writes null fields as JSON null in request bodies, and setLenient
            // lets parsing accept JSON that is not strictly well-formed.
            Gson gson = new GsonBuilder().serializeNulls().setLenient().create();

            api = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(OkHttpClientHelper.getInstance().getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build().create(ApiManage.class);
        }
        return api;
    }

    /**
     * Every call builds a new Retrofit and proxy and caches nothing, so callers that reuse a base
     * URL should keep the result.
     */
    public static ApiManage createRetrofitFrom(String baseUrl) {
        if (baseUrl == null) {
            baseUrl = BASE_URL;
        }

        Gson gson = new GsonBuilder().serializeNulls().setLenient().create();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(OkHttpClientHelper.getInstance().getOkHttpClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(ApiManage.class);
    }

    public static ApiManage createRetrofitWget(String baseUrl, ProgressListener progressListener) {
        // A separate client keeps the progress interceptor off the shared client. With no
        // converter factory, only Retrofit's built-in types such as ResponseBody can be returned.
        OkHttpClient build = new OkHttpClient.Builder().addInterceptor(
                new ProgressInterceptor(progressListener)
        ).build();
        if (baseUrl == null) {
            baseUrl = BASE_URL;
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(build)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(ApiManage.class);
    }
}
