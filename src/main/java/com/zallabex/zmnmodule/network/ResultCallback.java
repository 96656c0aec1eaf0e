/*
 * Receiver for RequestHelper results: onSuccess must be implemented, while onFailure defaults to
 * doing nothing.
 */
package com.zallabex.zmnmodule.network;

public abstract class ResultCallback<T> {

    public abstract void onSuccess(T result);

    public void onFailure(String message) {
    }


}
