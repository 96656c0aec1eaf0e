package com.calvira.dradavo.listener;

import android.view.View;

import com.calvira.dradavo.util.Logger;

/** A click listener whose body may throw: the exception is caught and logged. */
public abstract class MzOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        try {
            onClick_try(v);
        } catch (Exception e) {
            Logger.log("onClick_try failed: " + e);
            e.printStackTrace();
        }
    }

    public abstract void onClick_try(View v) throws Exception;
}
