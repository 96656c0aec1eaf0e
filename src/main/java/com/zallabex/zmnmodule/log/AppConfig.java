/*
 * Holds public static settings with default values: one timeout in seconds, many integer limits
 * and sizes, and an enabled flag. Any code can reassign them at run time.
 */
package com.zallabex.zmnmodule.log;

public class AppConfig {
    public static long LOCATION_TIMEOUT_SEC = 90;

    public static int MAX_RECORD_COUNT = 600;
    public static int CACHE_SIZE = 600;
    public static int BUFFER_SIZE = 600;
    public static int RETRY_COUNT = 60;
    public static int SAMPLE_RATE = 60;
    public static int REFRESH_INTERVAL = 60;
    public static int MIN_ACCURACY = 100;
    public static int MAX_POINTS = 600;
    public static int PAGE_SIZE = 60;
    public static int KB_SIZE = 1024;
    public static int MIN_DISTANCE = 100;
    /**
     * 30720 is 30 × KB_SIZE (30 × 1024).
     */
    public static int MAX_FILE_SIZE = 30720;
    public static int MAX_ITEMS = 600;
    public static int MIN_SATELLITES = 1;
    public static int MIN_LEVEL = 1;

    public static boolean enabled = false;
}
