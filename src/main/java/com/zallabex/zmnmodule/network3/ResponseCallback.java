package com.zallabex.zmnmodule.network3;

import java.io.IOException;

/**
 * 接口返回结果回调，调用方按需覆写
 */
public abstract class ResponseCallback {

    /**
     * @param code    服务器返回码
     * @param payload 返回数据
     */
    public void onSuccess(String code, String payload) {
    }

    public void onFailure(String msg) {
    }

    public void onActionResponse(String response) throws IOException {
    }
}
