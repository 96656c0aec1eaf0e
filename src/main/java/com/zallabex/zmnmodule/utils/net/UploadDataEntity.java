package com.zallabex.zmnmodule.utils.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * dataTableOpt.do 的 data：一组操作 [{"tableName","operation":"add|update|delete|deletePicture","data"}]，
 * data 为该条业务数据的 JSON 文本
 */
public class UploadDataEntity {
    private final JSONArray operations = new JSONArray();

    public void add(String tableName, String operation, String data) {
        JSONObject item = new JSONObject();
        try {
            item.put("tableName", tableName);
            item.put("operation", operation);
            item.put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        operations.put(item);
    }

    /** 删除该 GUID 数据的图片，names 为逗号分隔的文件名 */
    public void addDeletePicture(String guid, String names) {
        JSONObject item = new JSONObject();
        try {
            item.put("operation", "deletePicture");
            item.put("guid", guid);
            item.put("pictures", names);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        operations.put(item);
    }

    @Override
    public String toString() {
        return operations.toString();
    }
}
