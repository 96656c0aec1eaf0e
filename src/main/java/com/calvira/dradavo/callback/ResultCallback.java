package com.calvira.dradavo.callback;

import com.calvira.dradavo.util.Logger;

/** Result of a step with a status code, a message and data. An exception from the body is caught and logged. */
public abstract class ResultCallback<T> {

    public void dispatch(int status, String msg, T data) {
        try {
            onResult(status, msg, data);
        } catch (Exception e) {
            Logger.log("ResultCallback failed: " + e);
            e.printStackTrace();
        }
    }

    protected abstract void onResult(int status, String msg, T data) throws Exception;
}
