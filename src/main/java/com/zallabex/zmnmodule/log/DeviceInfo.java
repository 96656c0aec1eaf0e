/*
 * Reads device facts: screen width from the window manager; model, brand and OS release from
 * Build; a platform version from a system property read by reflection; and whether the OS brand
 * reports "Harmony". Every method is static and independent of the others. The two reflective
 * lookups catch any Throwable and return a default instead of propagating it.
 */
package com.zallabex.zmnmodule.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DeviceInfo {

    public static int getScreenWidth(Context context){
        // Width in pixels of the default display, taken from metrics filled in place.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 获取平台版本号
     */
    public static String getPlatformVersion() {
        // The empty default means callers get "" when the property is unset, empty or unreadable.
        String pverString = getSystemProperty("hw_sc.build.platform.version", "");
        return pverString;

    }

    /**
     * 获取手机型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取手机厂商
     */
    public static String getBrand() {
        return Build.BRAND;
    }


    /**
     * 获取手机系统版本号
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isHarmonyOs() {
        try {
            // The class is resolved by name at run time, so this compiles and runs where it is
            // absent. Any Throwable, including a missing class or method or a null brand, yields
            // false.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取属性值，为空或读取失败时返回默认值
     */
    private static String getSystemProperty(String property, String defaultValue) {
        try {

            // SystemProperties is reached by reflection. Because get is static, the receiver
            // passed to invoke is ignored.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getDeclaredMethod("get", String.class);
            String value = (String) get.invoke(clz, property);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
            return value;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }


}
