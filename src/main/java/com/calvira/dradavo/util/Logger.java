package com.calvira.dradavo.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import cn.dradavo.mapzone.application.MapzoneApplication;

/**
 * The run log: each line goes to logcat and is appended to the run log file
 * (<log directory>/<name>_yyyyMMdd[_n].log) under the app's log directory.
 */
public class Logger {

    private static final String TAG = "MZRunLog";

    private static boolean initialized;
    private static boolean enabled = true;
    private static String logDirectory;
    private static String fileName = TAG;
    private static long maxTotalSize = Long.MAX_VALUE;
    private static int maxFileCount = Integer.MAX_VALUE;
    private static long maxFileSize = Long.MAX_VALUE;

    /**
     * @param directory   folder of the run log files
     * @param totalSize   most bytes all run log files may hold together (oldest files go first)
     * @param fileCount   most run log files kept
     * @param fileSize    size at which a new file is started
     * @param name        file name prefix
     * @param crashDir    folder for crash reports (the same folder here)
     */
    public static synchronized void init(String directory, long totalSize, int fileCount, int fileSize, String name, String crashDir) {
        logDirectory = directory;
        maxTotalSize = totalSize;
        maxFileCount = fileCount;
        maxFileSize = fileSize;
        fileName = name;
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** Starts writing: the folder is made and old files beyond the limits are removed. */
    public static synchronized void start() {
        File dir = getDirectory();
        if (dir == null) {
            return;
        }
        dir.mkdirs();
        File[] files = dir.listFiles((d, n) -> n.startsWith(fileName) && n.endsWith(".log"));
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        int count = files.length;
        for (File f : files) {
            if (count <= maxFileCount && total <= maxTotalSize) {
                break;
            }
            total -= f.length();
            count--;
            f.delete();
        }
    }

    public static synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
        append("", message);
    }

    public static void write(String message) {
        log(message);
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
        append("INFO ", message);
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
        append("WARN ", message);
    }

    private static File getDirectory() {
        if (logDirectory != null) {
            return new File(logDirectory);
        }
        if (MapzoneApplication.getInstance() == null) {
            return null;
        }
        return new File(AppSettings.getInstance().getLogPath());
    }

    private static synchronized void append(String level, String message) {
        if (!enabled) {
            return;
        }
        File dir = getDirectory();
        if (dir == null) {
            return;
        }
        dir.mkdirs();
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now);
        File file = new File(dir, fileName + "_" + day + ".log");
        for (int i = 1; file.length() >= maxFileSize; i++) {
            file = new File(dir, fileName + "_" + day + "_" + i + ".log");
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(now)
                + " " + level + message + "\n";
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(line);
        } catch (IOException e) {
            Log.w(TAG, "run log not written: " + e.getMessage());
        }
    }
}
