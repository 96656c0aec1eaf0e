package com.calvira.dradavo.task;

import android.content.Context;

/** The parts of a ProgressTask: onStart on the main thread, runInBackground on a worker, onResult on the main thread. */
public abstract class TaskCallback {

    public void onStart(Context context) throws Exception {
    }

    public abstract Object runInBackground() throws Exception;

    /** Receives what runInBackground returned (null when it threw). */
    public abstract boolean onResult(Context context, Object result) throws Exception;
}
