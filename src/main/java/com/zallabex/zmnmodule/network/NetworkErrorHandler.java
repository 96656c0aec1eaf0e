/*
 * Classifies a request failure by exception type and writes the resulting message to the Android
 * error log under an empty tag. HTTP failures are split further by status range. Nothing is
 * returned or shown to the user: every method here only logs.
 */
package com.zallabex.zmnmodule.network;

import android.net.ParseException;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

public class NetworkErrorHandler {

    /**
     * Only a socket timeout or a 3xx HTTP status produces non-empty text; every other branch logs
     * an empty message.
     */
    public static void handleError(Throwable e) {
        String message = "";

        if (e instanceof UnknownHostException) {
            message = "";
        } else if (e instanceof SocketTimeoutException) {
            message = "请求网络超时";
        } else if (e instanceof HttpException) {
            message = getHttpErrorMessage((HttpException) e);
        } else if (e instanceof ParseException || e instanceof JSONException || e instanceof JSONException) {
            message = "";
        } else {
            message = "";
        }
        logThrowable(message);
    }

    public static void logCodeError(String message) {
        Log.e("", "CodeError=====: " + message);
    }

    public static void logThrowable(String message) {
        Log.e("", "ThrowableError=====: " + message);
    }

    /**
     * Status is bucketed by range: 500–599, 400–499 and 300–399. Anything outside 300–599 (for
     * example 200 or 600) logs the HTTP reason phrase separately and returns an empty string.
     */
    private static String getHttpErrorMessage(HttpException e) {
        if (e.code() >= 500 && e.code() < 600) {
            return "";
        } else if (e.code() >= 400 && e.code() < 500) {
            return "";
        } else if (e.code() >= 300 && e.code() < 400) {
            return "请求被重定向到其他页面";
        } else {
            logThrowableWithTag("", e.message());
        }
        return "";
    }

    /**
     * RequestHelper calls this with the server's detail text when a reply carries a code other
     * than "1000".
     */
    public static void logError(String message) {
        logCodeError(message);
    }

    public static void logThrowableWithTag(String tag, String message) {
        Log.e("", "ThrowableError=====: " + message);
    }
}
