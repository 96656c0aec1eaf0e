package com.calvira.dradavo.listener;

import android.content.Context;
import android.content.DialogInterface;

import com.calvira.dradavo.util.Logger;

/** A dialog button listener whose body may throw: the exception is caught and logged. */
public abstract class DialogClickListener implements DialogInterface.OnClickListener {

    protected final Context context;

    public DialogClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            onClickTry(dialog, which);
        } catch (Exception e) {
            Logger.log("onClickTry failed: " + e);
            e.printStackTrace();
        }
    }

    public abstract void onClickTry(DialogInterface dialog, int which) throws Exception;
}
