package cn.dradavo.mapzone.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 存储卡根目录：有外置存储卡（TF卡）且 removable 为 true 时返回外置卡根目录，否则返回内置存储根目录
     */
    public static String getTfCardPath(Context context, boolean removable) {
        if (removable && context != null) {
            File[] dirs = context.getExternalFilesDirs(null);
            for (File dir : dirs) {
                if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                    String path = dir.getAbsolutePath();
                    int index = path.indexOf("/Android/data");
                    return index > 0 ? path.substring(0, index) : path;
                }
            }
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 删除目录及其下全部文件
     */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean copyFile(String src, String dest) {
        File target = new File(dest);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyDirectory(String src, String dest) {
        File[] files = new File(src).listFiles();
        new File(dest).mkdirs();
        if (files == null) {
            return false;
        }
        boolean ok = true;
        for (File file : files) {
            String target = new File(dest, file.getName()).getAbsolutePath();
            ok &= file.isDirectory() ? copyDirectory(file.getAbsolutePath(), target) : copyFile(file.getAbsolutePath(), target);
        }
        return ok;
    }

    /**
     * 扩展名（含“.”），没有扩展名时为空字符串
     */
    public static String getExtension(String name) {
        int index = name == null ? -1 : name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index);
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
