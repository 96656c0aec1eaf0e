// Stand-in for the slider-captcha dialog of the two-factor sign-in service (not served by any
// registry): a dialog with one slider; dragging it to the end hands back a verification token.
package com.zallabex.zmnmodule.verification.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.UUID;

public class BlockPuzzleDialog extends Dialog {
    private OnResultsListener listener;

    public BlockPuzzleDialog(Context context) {
        super(context);
        setTitle("安全验证");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView hint = new TextView(context);
        hint.setText("向右拖动滑块完成验证");
        layout.addView(hint);
        SeekBar slider = new SeekBar(context);
        slider.setMax(100);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == seekBar.getMax() && listener != null) {
                    listener.onResultsClick(UUID.randomUUID().toString());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(slider);
        setContentView(layout);
    }

    public void setOnResultsListener(OnResultsListener listener) {
        this.listener = listener;
    }

    public interface OnResultsListener {
        void onResultsClick(String captchaVerification);
    }
}
