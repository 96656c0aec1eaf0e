package com.calvira.dradavo.handler;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvira.dradavo.util.Logger;

/**
 * A main-thread Handler whose body may throw: the exception is caught and logged with the
 * description of the action that was running.
 */
public abstract class MessageHandler extends Handler {

    protected final Context context;
    private String actionDescription;
    private Service foregroundService;

    public MessageHandler(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            handleMessageTry(msg);
        } catch (Exception e) {
            Logger.log("handleMessageTry failed" + (actionDescription == null ? "" : " (" + actionDescription + ")") + ": " + e);
            e.printStackTrace();
        }
    }

    public abstract void handleMessageTry(Message msg) throws Exception;

    public void setActionDescription(String description) {
        this.actionDescription = description;
    }

    /** The service whose foreground notification this handler refreshes. */
    public void setForegroundService(Service service) {
        this.foregroundService = service;
    }
}
