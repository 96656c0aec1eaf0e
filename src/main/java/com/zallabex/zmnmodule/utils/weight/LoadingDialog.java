/*
 * ProgressDialog replaced by a full-width, centered layout with an animated icon and a message.
 * onCreate sizes the window, inflates the layout and starts the animation. updateMessage works
 * only after the dialog has been created, because loadingText is null before that.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;

public class LoadingDialog extends ProgressDialog {

    private String message;
    private ImageView loadingIcon;
    private TextView loadingText;
    private int backgroundRes;
    private AnimationDrawable animation;

    /**
     * backgroundRes must be an animation-list drawable, since startAnimation casts the icon
     * background to AnimationDrawable.
     */
    public LoadingDialog(Context context, String message, int backgroundRes) {
        super(context, R.style.dialogTransparent);
        this.message = message;
        this.backgroundRes = backgroundRes;
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {

        setContentView(R.layout.progress_dialog);
        loadingText = findViewById(R.id.loadingTv);
        loadingIcon = findViewById(R.id.loadingIv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        initViews();
        startAnimation();
    }

    private void startAnimation() {
        loadingIcon.setBackgroundResource(backgroundRes);
        animation = (AnimationDrawable) loadingIcon.getBackground();
        // Starting is posted to the icon's message queue so it runs after the view is attached; an
        // AnimationDrawable started directly in onCreate may not animate.
        loadingIcon.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
        loadingText.setText(message);
    }

    public void updateMessage(String message) {
        loadingText.setText(message);
    }
}
