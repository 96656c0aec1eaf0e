package com.calvira.dradavo.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvira.dradavo.util.Logger;

/**
 * Runs a TaskCallback: onStart on the main thread, runInBackground on a worker thread while a
 * waiting dialog shows the message, then the dialog closes and onResult runs on the main thread.
 */
public class ProgressTask {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String message;
    private final boolean cancelable;
    private final TaskCallback callback;
    private boolean showDialog = true;

    public ProgressTask(Context context, String message, TaskCallback callback) {
        this(context, message, false, callback);
    }

    public ProgressTask(Context context, int messageId, boolean cancelable, TaskCallback callback) {
        this(context, context.getString(messageId), cancelable, callback);
    }

    public ProgressTask(Context context, String message, boolean cancelable, TaskCallback callback) {
        this.context = context;
        this.message = message;
        this.cancelable = cancelable;
        this.callback = callback;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void execute() {
        MAIN.post(() -> {
            try {
                callback.onStart(context);
            } catch (Exception e) {
                Logger.log("ProgressTask onStart failed: " + e);
            }
            final WaitingDialog dialog = showDialog ? new WaitingDialog(context, message) : null;
            if (dialog != null) {
                dialog.setCancelable(cancelable);
                dialog.show();
            }
            new Thread(() -> {
                Object result = null;
                try {
                    result = callback.runInBackground();
                } catch (Exception e) {
                    Logger.log("ProgressTask runInBackground failed: " + e);
                    e.printStackTrace();
                }
                final Object value = result;
                MAIN.post(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    try {
                        callback.onResult(context, value);
                    } catch (Exception e) {
                        Logger.log("ProgressTask onResult failed: " + e);
                        e.printStackTrace();
                    }
                });
            }).start();
        });
    }
}
