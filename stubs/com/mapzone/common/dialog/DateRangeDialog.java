// Stand-in for the maker's form library (com.mapzone.common): the date range picker dialog.
package com.mapzone.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Two date inputs (yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss with standard time) and an OK button that
 * hands the range to the listener; an unreadable date leaves the dialog open.
 */
public class DateRangeDialog {

    public interface OnDateRangeListener {
        /** Returns true to keep the dialog open. */
        boolean onDateRangeSelected(String tag, Date startDate, Date endDate);

        boolean onDateRangeChanged(String tag, Date startDate, Date endDate);
    }

    private final Context context;
    private final String tag;
    private boolean standardTime = true;
    private OnDateRangeListener listener;

    public DateRangeDialog(Context context, String tag, int style) {
        this.context = context;
        this.tag = tag;
    }

    public void setStandardTime(boolean standardTime) {
        this.standardTime = standardTime;
    }

    public void setOnDateRangeListener(OnDateRangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        final SimpleDateFormat format = new SimpleDateFormat(standardTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.CHINA);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText start = new EditText(context);
        start.setHint("开始日期");
        start.setInputType(InputType.TYPE_CLASS_DATETIME);
        final EditText end = new EditText(context);
        end.setHint("结束日期");
        end.setInputType(InputType.TYPE_CLASS_DATETIME);
        layout.addView(start);
        layout.addView(end);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("选择日期范围").setView(layout)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                Date startDate = format.parse(start.getText().toString().trim());
                Date endDate = format.parse(end.getText().toString().trim());
                if (listener == null || !listener.onDateRangeSelected(tag, startDate, endDate)) {
                    dialog.dismiss();
                }
            } catch (ParseException e) {
                start.setError("日期格式：" + format.toPattern());
            }
        }));
        dialog.show();
    }
}
