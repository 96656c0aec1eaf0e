/*
 * Builds the ApiManage proxy lazily on the first getApiManage call and returns that same instance
 * on every later call. The proxy combines the shared OkHttp client from HttpClientProvider, a Gson
 * converter and the RxJava call adapter. The base URL comes from HttpConstatnt.ROOT_IP_PORT_ROOT.
 */
package com.zallabex.zmnmodule.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

public class RetrofitClient {

    private static ApiManage apiManage;
    /**
     * Retrofit requires the base URL to end with a slash so that the relative endpoint paths in
     * ApiManage are appended to it rather than replacing its last segment.
     */
    private static String baseUrl = HttpConstatnt.ROOT_IP_PORT_ROOT + "/";

    public static ApiManage getApiManage() {
        if (apiManage == null) {
            // serializeNulls keeps null fields in outgoing JSON, and setLenient lets Gson accept
            // JSON that strict parsing would reject.
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .setLenient()
                    .create();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(HttpClientProvider.getInstance().getClient())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();

            apiManage = retrofit.create(ApiManage.class);
        }
        return apiManage;
    }
}
