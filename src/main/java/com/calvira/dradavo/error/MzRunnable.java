package com.calvira.dradavo.error;

import android.content.Context;

import com.calvira.dradavo.util.Logger;

/** A Runnable whose body may throw: the exception is caught and logged. */
public abstract class MzRunnable implements Runnable {

    protected final Context context;

    public MzRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            run_try(context);
        } catch (Exception e) {
            Logger.log("MzRunnable failed: " + e);
            e.printStackTrace();
        }
    }

    public abstract void run_try(Context context) throws Exception;
}
