/*
 * Serves as an OkHttp callback that reads the response on a new SafeThread and calls the
 * ResponseCallback from that worker thread, while transport failures are posted to the main
 * handler. onResponse reads and trims the body, closes the response, then reports a non-2xx status
 * as a failure or marks the network as connected and passes the text to handleResult. handleResult
 * decodes non-JSON text from Base64, takes a status code from a JSON parser or from the first
 * character, and picks onSuccess or onFailure by that code. The nested Builder builds the request
 * URL and parameter map and copies them, with the callback, into a new handler.
 */
package com.zallabex.zmnmodule.network3;

import android.os.Looper;
import android.text.TextUtils;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.alibaba.fastjson.JSON;
import com.calvira.dradavo.error.SafeThread;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.util.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 自定义的call回调，结果在工作线程中处理
 */
public class LooperResponseHandler implements Callback {
    /**
     * Every path below calls this without a null check, so it must be set through the Builder
     * before the call completes.
     */
    private ResponseCallback callback;
    private String url;
    /**
     * This is the Builder's parameter map, exposed through getHeaders; it is null when addParam
     * was never called.
     */
    private Map<String, String> headers;
    private File file;
    private String tag;

    @Override
    public void onFailure(Call call, final IOException e) {
        // Posting to the main handler makes transport failures reach the callback on the main
        // thread, unlike results from onResponse, which arrive on the worker thread.
        AppExecutor.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回结果：" + e.getMessage());
                // The check matches the exception's text, not its type, so any IOException whose
                // toString contains "timed out" gets the short timeout message.
                if (e.toString().contains("timed out")) {
                    callback.onFailure("链接超时");
                } else {
                    callback.onFailure("链接失败，错误信息： " + e.toString());
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A new SafeThread moves body reading and parsing off the OkHttp callback thread, and the
        // callback is then invoked from this thread.
        new SafeThread(null) {
            @Override
            public void runSafely() throws Exception {

                ResponseBody body = response.body();
                String tempResult;
                try {
                    // The finally closes the response even when reading throws, which releases the
                    // connection.
                    tempResult = readStream(body.byteStream());
                } finally {
                    response.close();
                }
                // Trimming drops surrounding whitespace so the startsWith("{") checks in
                // handleResult see the first real character.
                final String result = tempResult.trim();
                try {

                    // For a non-2xx status, the trimmed body text becomes the error message and
                    // handleResult is skipped.
                    if (!response.isSuccessful()) {
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回失败：" + result);
                        callback.onFailure("链接失败，错误信息： " + result);
                    } else {
                        // A Looper is prepared for this freshly started worker thread before
                        // handleResult runs, because handleResult may show a toast from here.
                        Looper.prepare();
                        // 联网成功
                        NetworkMonitor.getInstance().onConnectionChanged(true);

                        if (body != null) {
                            handleResult(result);
                        } else {
                            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回失败：" + result);
                            callback.onFailure("链接失败，错误信息： " + result);
                        }

                    }
                } catch (Exception e) {
                    // Any exception on the success path, including JSON errors from handleResult,
                    // ends as an onFailure carrying the exception message.
                    e.printStackTrace();
                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回失败：" + e.getMessage());
                    callback.onFailure("链接失败，错误信息： " + e.getMessage());
                }
            }
        }.start();
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The stream is copied into memory in 256-byte reads until read returns -1, and the bytes are
     * decoded with the platform default charset; the caller closes the stream.
     */
    public String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int len = 0;
        while ((len = is.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toString();
    }

    /**
     * 接口返回数据，分发
     * 是否需要解密
     * 是否需要解析
     * 提示错误信息
     */
    private void handleResult(String result) {

        // 检查空值
        if (TextUtils.isEmpty(result) || result.length() == 0) {
            // An empty trimmed body is reported as a failure before any decoding is tried.
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "返回结果为空值");
            callback.onFailure("返回结果为空值" + result);
            return;
        }

        /*
         * 处理解密
         */
        if (!result.startsWith("{")) {
            // Text that does not start with "{" is treated as Base64. If the decoded value is
            // exactly "101", only a toast is shown and the method returns, so the callback gets
            // neither success nor failure.
            result = CodecUtils.decodeBase64(result);
            if (result.equals("101")) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回结果解密后的值：" + result);
                ToastUtil.show(MapzoneApplication.getInstance(), "数据解析出现异常");
                return;
            }
        }

        /*
         * 处理解析
         * */
        String errcode = "";
        // JSON text gets its code from ResponseParser. Other text carries the code as its first
        // character and the payload after it, e.g. "0{...}" gives code "0" and payload "{...}".
        if (result.startsWith("{")) {
            ResponseParser r = new ResponseParser(result);
            errcode = r.getCode();
        } else {
            // A one-character result keeps itself as the payload, so "8" gives code "8" and
            // payload "8".
            errcode = result.substring(0, 1);
            if (result.length() > 1)
                result = result.substring(1);

            if (result.startsWith("{")) {
                // If the prefixed payload is JSON with a "status" key, the parsed code replaces
                // the prefix code; malformed JSON makes parseObject throw, and onResponse catches
                // it.
                if (JSON.parseObject(result).containsKey("status")) {
                    ResponseParser r = new ResponseParser(result);
                    errcode = r.getCode();
                }
            }
        }
        if (TextUtils.isEmpty(errcode)) {// 没有状态码时按 "1" 处理
            errcode = "1";
        }


        // Codes 8, 9 and 1, including the empty-code fallback, become failures; 0 and any other
        // code count as success and pass on the payload.
        switch (errcode) {
            case "0":// 成功（返回内容含用户信息与密钥，不写入日志）
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回结果解密成功");
                callback.onSuccess(errcode, result);
                break;

            case "8":
                callback.onFailure("服务器异常，请您稍后再试" + result);
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "tokencode = 8 接口返回结果解密后的值：" + result);
                break;

            case "9":
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "tokencode = 9 接口返回结果解密后的值：" + result);
                callback.onFailure("服务器异常，请您稍后再试" + result);
                break;

            case "1":
                callback.onFailure("服务器异常，请您稍后再试" + result);
                break;

            default:
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回结果解密后的值：" + result);
                callback.onSuccess(errcode, result);
                break;
        }
    }


    /**
     * Collects the URL parts, parameters and callback; build() copies them into a new
     * LooperResponseHandler.
     */
    public static class Builder {
        private String action;
        private String path;
        private String host;
        private Map<String, String> params;
        private ResponseCallback callback;
        private File file;
        private String tag;


        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        /**
         * The map is created on first use, and a repeated key replaces the earlier value.
         */
        public Builder addParam(String key, String value) {
            if (params == null) {
                params = new HashMap<>();
            }
            params.put(key, value);
            return this;
        }

        public Builder setCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        public LooperResponseHandler build() {
            LooperResponseHandler handler = new LooperResponseHandler();
            // For host "h", path "p" and action "a" this gives "h/p/a?". Parameters are not
            // appended to the URL, and a null part appears as the text "null".
            StringBuilder builder = new StringBuilder(host + "/" + path + "/" + action + "?");
            handler.callback = callback;
            // This hands over the builder's own map, so later addParam calls on the same builder
            // also change this handler's headers.
            handler.headers = params;
            handler.url = builder.toString();
            handler.file = file;
            handler.tag = tag;
            return handler;
        }
    }


}
