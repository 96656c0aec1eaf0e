package com.calvira.dradavo.listener;

import android.view.View;
import android.widget.AdapterView;

import com.calvira.dradavo.util.Logger;

/** An item click listener whose body may throw: the exception is caught and logged. */
public abstract class MzOnItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            onItemClick_try(parent, view, position, id);
        } catch (Exception e) {
            Logger.log("onItemClick_try failed: " + e);
            e.printStackTrace();
        }
    }

    public abstract void onItemClick_try(AdapterView<?> parent, View view, int position, long id) throws Exception;
}
