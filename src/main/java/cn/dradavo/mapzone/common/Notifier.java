package cn.dradavo.mapzone.common;

import android.widget.Toast;

import cn.dradavo.mapzone.application.MapzoneApplication;

/**
 * 全局提示：在应用上下文上显示一条短提示
 */
public class Notifier {

    private static Notifier instance;

    public static synchronized Notifier getInstance() {
        if (instance == null) {
            instance = new Notifier();
        }
        return instance;
    }

    public void show(String message) {
        Toast.makeText(MapzoneApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }
}
