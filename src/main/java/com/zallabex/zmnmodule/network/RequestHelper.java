/*
 * Ties Rx-based ApiManage calls to ResultCallback. An Observable is scheduled so the request runs
 * on an IO thread and results arrive on the Android main thread. Each emitted ApiResponse is then
 * routed by its code: "1000" goes to onSuccess with the data, and any other code goes to onFailure
 * with the server message. Stream errors reach onFailure with an empty message and are then
 * classified by NetworkErrorHandler. The class also turns string form fields into the multipart
 * parts ApiManage expects.
 */
package com.zallabex.zmnmodule.network;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RequestHelper {

    /**
     * subscribeOn(io) decides where the network call executes, and observeOn(mainThread) moves
     * callback delivery to the UI thread, so callbacks may touch views.
     */
    private static Observable applySchedulers(Observable observable) {

        return observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    private static Subscription subscribeWithCallback(Observable observable, ResultCallback callback) {
        return observable.subscribe(new Subscriber<ApiResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.i("onError", "onError: "+e);
                // The callback is notified before the error is classified and logged, and always
                // receives an empty message here.
                callback.onFailure("");
                NetworkErrorHandler.handleError(e);
            }

            @Override
            public void onNext(ApiResponse apiResponse) {
                if (apiResponse != null) {
                    // For example, a reply with code "1000" passes getData() to onSuccess, while a
                    // reply with "2001" passes getMessage() to onFailure and logs getDetail().
                    if (apiResponse.getCode().equals("1000")) {
                        callback.onSuccess(apiResponse.getData());
                    } else {
                        callback.onFailure(apiResponse.getMessage());
                        NetworkErrorHandler.logError(apiResponse.getDetail());

                    }
                } else {
                    callback.onFailure("");
                    NetworkErrorHandler.logError("");
                }
            }
        });
    }

    /**
     * Callers should keep the returned Subscription and unsubscribe, for example when a screen
     * closes, so the callback no longer fires after that.
     */
    public static Subscription request(Observable observable, ResultCallback callback) {

        return subscribeWithCallback(applySchedulers(observable), callback);
    }

    /**
     * Each map value becomes a RequestBody typed multipart/form-data under the same key. For
     * example, {"a":"1","b":"2"} yields two parts named a and b. An empty map yields an empty map.
     */
    public static Map<String, RequestBody> toRequestBodies(Map<String, String> params) {

        Map<String, RequestBody> requestBodies = new HashMap<>();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        Map.Entry<String, String> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("multipart/form-data")
                    , entry.getValue());
            requestBodies.put(entry.getKey(),
                    requestBody);
        }
        return requestBodies;
    }
}
