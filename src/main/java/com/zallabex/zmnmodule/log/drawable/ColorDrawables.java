package com.zallabex.zmnmodule.log.drawable;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * 由颜色文本（如 "#2894FF"）生成圆角背景
 */
public class ColorDrawables {
    private static final float RADIUS = 12f;

    public static GradientDrawable fromColor(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        drawable.setCornerRadius(RADIUS);
        return drawable;
    }

    /**
     * 从左上到右下的两色渐变
     */
    public static GradientDrawable createGradient(String startColor, String endColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor(startColor), Color.parseColor(endColor)});
        drawable.setCornerRadius(RADIUS);
        return drawable;
    }
}
