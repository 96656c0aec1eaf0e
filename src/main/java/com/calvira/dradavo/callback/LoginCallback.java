package com.calvira.dradavo.callback;

import com.calvira.dradavo.util.Logger;

/** Result of a login-like request: success flag and data. An exception from the body is caught and logged. */
public abstract class LoginCallback<T> {

    public void onLoginResult(boolean success, T data) {
        try {
            onResult(success, data);
        } catch (Exception e) {
            Logger.log("LoginCallback failed: " + e);
            e.printStackTrace();
        }
    }

    protected abstract void onResult(boolean success, T data) throws Exception;
}
