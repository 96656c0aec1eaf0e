package com.zallabex.zmnmodule.network3;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 解析 JSON 返回体中的状态码（"status"）
 */
public class ResponseParser {
    private final JSONObject json;

    public ResponseParser(String result) {
        json = JSON.parseObject(result);
    }

    public String getCode() {
        String code = json.getString("status");
        return code == null ? "" : code;
    }
}
