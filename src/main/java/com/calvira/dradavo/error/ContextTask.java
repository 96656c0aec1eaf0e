package com.calvira.dradavo.error;

import android.content.Context;

import com.calvira.dradavo.util.Logger;

/** Runs its body at once, in the constructor; an exception from the body is caught and logged. */
public abstract class ContextTask {

    protected final Context context;

    public ContextTask(Context context) {
        this.context = context;
        try {
            run(context);
        } catch (Exception e) {
            Logger.log("ContextTask failed: " + e);
            e.printStackTrace();
        }
    }

    public abstract void run(Context context) throws Exception;
}
