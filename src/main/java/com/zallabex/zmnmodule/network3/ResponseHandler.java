/*
 * Implements the same response flow as a callback that delivers results on the main thread.
 * onResponse reads and trims the body on a SafeThread, closes the body, then posts the rest of the
 * work to the main handler. There it reports non-2xx responses as failures, or marks the network
 * as connected and hands the text to handleResult, which Base64-decodes non-JSON text, extracts a
 * status code and picks onSuccess or onFailure. Transport failures are posted to the main handler
 * as well, so results and failures alike reach the callback on the main thread. The nested Builder
 * also accepts a file, which getFile exposes.
 */
package com.zallabex.zmnmodule.network3;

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

public class ResponseHandler implements Callback {
    /**
     * Every path below calls this without a null check, so it must be set through the Builder.
     */
    private ResponseCallback callback;
    private String url;
    /**
     * This is the same map object the Builder filled through addParam; it is null when no
     * parameter was added.
     */
    private Map<String, String> headers;
    /**
     * Set by Builder.setFile and returned by getFile.
     */
    private File file;
    private String tag;


    @Override
    public void onFailure(Call call, final IOException e) {
        // Transport errors are posted to the main handler so the callback runs on the main thread,
        // matching onResponse.
        AppExecutor.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回结果：" + e.getMessage());
                // Only messages whose text contains "timed out" get the short timeout notice; all
                // others carry the full exception string.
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
        // The body is read on a new SafeThread so network I/O stays off the main thread; only the
        // outcome handling is posted back.
        new SafeThread(null) {
            @Override
            public void runSafely() throws Exception {

                ResponseBody body = response.body();
                final String result;
                try {
                    // The body is closed in finally even when reading fails. An exception here
                    // skips the post below, so this class sends no callback for it.
                    result = readStream(body.byteStream()).trim();
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }

                //切换到主线程
                AppExecutor.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Everything after the read runs on the main thread, so callback methods
                        // may touch UI. Any exception, including one from handleResult, becomes
                        // onFailure with its message.
                        try {
                            final String showStr = result;
                            // For an HTTP status outside 2xx, the trimmed body text is the error
                            // message and handleResult is skipped.
                            if (!response.isSuccessful()) {
                                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回失败：" + result);
                                callback.onFailure("链接失败，错误信息： " + showStr);
                            } else {
                                // 联网成功
                                NetworkMonitor.getInstance().onConnectionChanged(true);

                                if (body != null) {
                                    // handleResult runs on the main thread here, so its toast
                                    // needs no Looper setup.
                                    handleResult(result);
                                } else {
                                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回失败：" + result);
                                    callback.onFailure("链接失败，错误信息： " + showStr);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "接口返回失败：" + e.getMessage());
                            callback.onFailure("链接失败，错误信息： " + e.getMessage());
                        }
                    }
                });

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
     * The whole stream is buffered in 256-byte reads until -1 and decoded with the platform
     * default charset; closing the stream is left to the caller.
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
            // Any text not opening with "{" is treated as Base64. If the decoded text equals
            // "101", the method shows a toast and returns, so the callback gets no call.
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
        // Two formats are read: plain JSON, whose code ResponseParser supplies, and a
        // one-character code prefix before the payload. For example, "2{"a":1}" gives code "2" and
        // payload "{"a":1}".
        if (result.startsWith("{")) {
            ResponseParser r = new ResponseParser(result);
            errcode = r.getCode();
        } else {
            errcode = result.substring(0, 1);
            // The prefix is stripped only when something follows it, so a lone "9" gives code "9"
            // and payload "9".
            if (result.length() > 1)
                result = result.substring(1);

            if (result.startsWith("{")) {
                // If the prefixed JSON payload has a "status" key, its parsed code replaces the
                // prefix. Malformed JSON makes parseObject throw, and the runnable in onResponse
                // catches it.
                if (JSON.parseObject(result).containsKey("status")) {
                    ResponseParser r = new ResponseParser(result);
                    errcode = r.getCode();
                }
            }
        }
        if (TextUtils.isEmpty(errcode)) {// 没有状态码时按 "1" 处理
            errcode = "1";
        }


        // Codes 8, 9 and 1 go to onFailure with the payload appended; 0 and every other code go to
        // onSuccess. For example, code "2" with payload "{"a":1}" counts as success.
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
     * Collects the URL parts, parameters, callback and file; build() copies them into a new
     * ResponseHandler.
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
         * The map is created on the first call, and adding an existing key overwrites its value.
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

        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        public ResponseHandler build() {
            ResponseHandler handler = new ResponseHandler();
            // Joins the parts as host/path/action followed by "?", so "h", "p" and "a" give
            // "h/p/a?". Parameters go to the headers map, not the query, and a null part appears
            // as "null".
            StringBuilder builder = new StringBuilder(host + "/" + path + "/" + action + "?");
            handler.callback = callback;
            // This hands over the builder's own map, so later addParam calls on this builder also
            // show up in the handler's headers.
            handler.headers = params;
            handler.url = builder.toString();
            handler.file = file;
            handler.tag = tag;
            return handler;
        }
    }


    public File getFile() {
        return file;
    }
}
