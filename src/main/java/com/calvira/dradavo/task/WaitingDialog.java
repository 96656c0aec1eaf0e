package com.calvira.dradavo.task;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvira.R;

/** A waiting (progress) dialog with a message; the one showing can be closed through dismissCurrent(). */
public class WaitingDialog extends Dialog {

    private static WaitingDialog current;

    public WaitingDialog(Context context, String message) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.calvira_waiting_dialog, null);
        ((TextView) view.findViewById(R.id.waiting_message)).setText(message);
        setContentView(view);
    }

    @Override
    public void show() {
        super.show();
        current = this;
    }

    public static void dismissCurrent() {
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        current = null;
    }
}
