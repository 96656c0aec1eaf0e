/*
 * Snapshot of the default display's width and height in pixels, taken once from an Activity.
 */
package com.zallabex.zmnmodule.activity.popup;

import android.app.Activity;
import android.util.DisplayMetrics;

class ScreenMetrics {

    private int screenWidth;
    private int screenHeight;

    /**
     * The values are never read again after this, so a rotation after construction is not
     * reflected.
     */
    public ScreenMetrics(Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context
                .getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
    public int getHeight() {
        return screenHeight;
    }
    public int getWidth() {
        return screenWidth;
    }

    @Override
    public String toString() {
        return "Screen{" +
                "width=" + screenWidth +
                ", height=" + screenHeight +
                '}';
    }
}
