package com.zallabex.zmnmodule.utils.net;

import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.network3.ResponseHandler;

import java.io.File;

/**
 * ZmnBusinessForRequest 的请求：用旧的构造方法名构造 network3 的 ResponseHandler，由 HttpHelper 交给 HttpClient 发送
 */
public class NetRequest {
    private final ResponseHandler handler;

    private NetRequest(ResponseHandler handler) {
        this.handler = handler;
    }

    public ResponseHandler getHandler() {
        return handler;
    }

    public static class Builder {
        private final ResponseHandler.Builder builder = new ResponseHandler.Builder();

        public Builder service(String host) {
            builder.setHost(host);
            return this;
        }

        public Builder projectService(String path) {
            builder.setPath(path);
            return this;
        }

        public Builder actionService(String action) {
            builder.setAction(action);
            return this;
        }

        public Builder addParams(String key, String value) {
            builder.addParam(key, value);
            return this;
        }

        public Builder file(File file) {
            builder.setFile(file);
            return this;
        }

        public Builder listener(ResponseCallback callback) {
            builder.setCallback(callback);
            return this;
        }

        public NetRequest build() {
            return new NetRequest(builder.build());
        }
    }
}
