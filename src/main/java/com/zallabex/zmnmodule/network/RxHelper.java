/*
 * Connects ApiManage Observables to NetCallback. deploy subscribes on the io scheduler and
 * delivers on the Android main thread, then unwraps each BaseResponse. Code "1000" passes its data
 * to onCompleted. Other codes, null responses and stream errors go to onFailed, and are also
 * passed to ErrorRequestProcess. dataDispose separately turns string parameters into multipart
 * request bodies.
 */
package com.zallabex.zmnmodule.network;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxHelper {
    /**
     * subscribeOn runs the subscription, and so the request, on the io scheduler; observeOn moves
     * results to the main thread, so NetCallback methods can touch views.
     */
    private static Observable threadControl(Observable o){
        return o.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    /**
     * The Observable is raw, so each emitted item is cast to BaseResponse only when onNext runs.
     */
    private static Subscription subscribe(Observable o,final NetCallback callback){
        return o.subscribe(new Subscriber<BaseResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.i("onError", "onError: " + e);
                // The caller sees a fixed message rather than the exception text; the throwable
                // itself goes to ErrorRequestProcess.
                callback.onFailed("系统错误，请联系管理员");
                ErrorRequestProcess.throwableErrorRequest(e);
            }

            @Override
            public void onNext(BaseResponse response) {
                if (null != response) {
                    // Only a code string exactly equal to "1000" reaches onCompleted. Any other
                    // code sends getMsg to the callback but getErrorMsg to ErrorRequestProcess.
                    if (response.getCode().equals("1000")) {
                        callback.onCompleted(response.getData());
                    } else {
                        callback.onFailed(response.getMsg());
                        ErrorRequestProcess.codeErrorRequest(response.getErrorMsg());
                    }
                } else {
                    callback.onFailed("返回格式错误");
                    ErrorRequestProcess.codeErrorRequest("返回格式错误");
                }
            }
        });
    }

    /**
     * The returned Subscription lets the caller unsubscribe, which stops any further callback
     * delivery.
     */
    public static Subscription deploy(Observable o,final NetCallback callback){
        return subscribe(threadControl(o),callback);
    }

    /**将字符串参数转换为multipart/form-data格式的请求体*/
    public static Map<String, RequestBody> dataDispose(Map<String, String> param) {

        // An empty parameter map yields an empty body map.
        Map<String, RequestBody> body = new HashMap<>();

        for (Map.Entry<String, String> entry : param.entrySet()){
            // Each value becomes its own part typed multipart/form-data, and the map key is reused
            // as the part name.
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), entry.getValue());
            body.put(entry.getKey(), requestBody);
        }

        return body;
    }
}
