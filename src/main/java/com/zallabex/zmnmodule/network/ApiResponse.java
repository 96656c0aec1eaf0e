/*
 * Generic envelope that Gson fills from each JSON reply: a code string, a message, a typed data
 * payload and a detail text. RequestHelper treats code "1000" as success.
 */
package com.zallabex.zmnmodule.network;

public class ApiResponse<T> {
    private String code;
    private String message;
    private T data;
    private String detail;

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }
}
