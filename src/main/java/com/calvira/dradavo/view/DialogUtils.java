package com.calvira.dradavo.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.task.WaitingDialog;
import com.calvira.dradavo.util.Logger;

/**
 * The app's message and confirm dialogs. Buttons are R.id.dialog_sure and R.id.dialog_cancel;
 * both are passed to the DialogClickListener (cancel closes the dialog first, the listener
 * closes it after sure). Dialogs asked for off the main thread are shown on it.
 */
public class DialogUtils {

    /** Listener of the two dialog buttons; an exception from the body is caught and logged. */
    public abstract static class DialogClickListener {

        public void onClick(View v, Dialog dialog) {
            try {
                onClickListener_try(v, dialog);
            } catch (Exception e) {
                Logger.log("onClickListener_try failed: " + e);
                e.printStackTrace();
            }
        }

        public abstract void onClickListener_try(View v, Dialog dialog) throws Exception;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static DialogUtils instance;
    private static Dialog currentDialog;

    public static DialogUtils getInstance() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    // ---- one-button messages ----

    public static AlertDialog showMessage(Context context, String message) {
        return show(context, "提示", message, null, null, false, true, null, null);
    }

    public static AlertDialog showError(Context context, String message) {
        return show(context, "错误", message, null, null, false, true, null, null);
    }

    public static AlertDialog showSuccess(Context context, String message) {
        return show(context, "成功", message, null, null, false, true, null, null);
    }

    /** A message with one sure button, passed to the listener. */
    public static AlertDialog showDialog(Context context, String title, String message, DialogClickListener listener) {
        return show(context, title, message, null, null, false, true, null, listener);
    }

    // ---- two-button confirms ----

    public static AlertDialog showConfirmDialog(Context context, String title, String message, boolean cancelable,
                                                DialogClickListener listener) {
        return show(context, title, message, null, null, true, cancelable, null, listener);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, String cancelText,
                                                String sureText, DialogClickListener listener) {
        return show(context, title, message, cancelText, sureText, true, false, null, listener);
    }

    public static AlertDialog showChoice(Context context, String title, String message, String cancelText,
                                         String sureText, DialogClickListener listener) {
        return showConfirmDialog(context, title, message, cancelText, sureText, listener);
    }

    /** A dialog holding the given view, with the two buttons. */
    public static AlertDialog showViewDialog(Context context, View view, String title, DialogClickListener listener) {
        return show(context, title, null, null, null, true, false, view, listener);
    }

    /** A platform two-button dialog: first button positive, second negative. */
    public AlertDialog showTwoButtonDialog(final Context context, final String title, final String message,
                                           final String firstText, final com.calvira.dradavo.listener.DialogClickListener firstListener,
                                           final String secondText, final com.calvira.dradavo.listener.DialogClickListener secondListener,
                                           final boolean cancelable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> showTwoButtonDialog(context, title, message, firstText, firstListener, secondText, secondListener, cancelable));
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(TextUtils.isEmpty(firstText) ? context.getString(R.string.calvira_dialog_sure) : firstText, firstListener)
                .setNegativeButton(TextUtils.isEmpty(secondText) ? context.getString(R.string.calvira_dialog_cancel) : secondText, secondListener)
                .setCancelable(cancelable)
                .create();
        dialog.show();
        currentDialog = dialog;
        return dialog;
    }

    /** Closes the dialog shown last. */
    public static void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    /** Closes the waiting (progress) dialog that is showing. */
    public static void dismissProgress() {
        WaitingDialog.dismissCurrent();
    }

    private static AlertDialog show(final Context context, final String title, final String message,
                                    final String cancelText, final String sureText, final boolean withCancel,
                                    final boolean cancelable, final View content, final DialogClickListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> show(context, title, message, cancelText, sureText, withCancel, cancelable, content, listener));
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.calvira_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).setCancelable(cancelable).create();

        TextView titleView = view.findViewById(R.id.dialog_title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        TextView messageView = view.findViewById(R.id.dialog_message);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        if (content != null) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            ((FrameLayout) view.findViewById(R.id.dialog_content)).addView(content);
        }

        Button sure = view.findViewById(R.id.dialog_sure);
        if (!TextUtils.isEmpty(sureText)) {
            sure.setText(sureText);
        }
        sure.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v, dialog);
            } else {
                dialog.dismiss();
            }
        });
        Button cancel = view.findViewById(R.id.dialog_cancel);
        if (!TextUtils.isEmpty(cancelText)) {
            cancel.setText(cancelText);
        }
        cancel.setVisibility(withCancel ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v, dialog);
            }
        });

        dialog.show();
        currentDialog = dialog;
        return dialog;
    }
}
