package com.calvira.dradavo.error;

import android.content.Context;

import com.calvira.dradavo.util.Logger;

/** A Thread whose body may throw: the exception is caught and logged. */
public abstract class SafeThread extends Thread {

    protected final Context context;

    public SafeThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            runSafely();
        } catch (Exception e) {
            Logger.log("SafeThread failed: " + e);
            e.printStackTrace();
        }
    }

    public abstract void runSafely() throws Exception;
}
