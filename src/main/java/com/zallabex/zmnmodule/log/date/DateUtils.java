package com.zallabex.zmnmodule.log.date;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间格式化
 */
public class DateUtils {

    /**
     * 按格式输出毫秒时间
     */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    public static String formatNow(String pattern) {
        return formatTime(System.currentTimeMillis(), pattern);
    }

    /**
     * 当前时间：4 为 "yyyy-MM-dd"，6（及其它）为 "yyyy-MM-dd HH:mm:ss"
     */
    public static String getCurrentTime(int style) {
        return formatNow(style == 4 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 默认查询日期范围：最近 30 天（含今天），[开始, 结束]
     */
    public static ArrayList<Date> getDefaultDateRange() {
        Calendar calendar = Calendar.getInstance();
        Date end = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        ArrayList<Date> range = new ArrayList<Date>();
        range.add(calendar.getTime());
        range.add(end);
        return range;
    }

    /**
     * 是否为有效的 yyyyMMddHHmmss 时间
     */
    public static boolean isValidTime(String time) {
        if (time == null || time.length() != 14) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        format.setLenient(false);
        try {
            format.parse(time);
            return true;
        } catch (java.text.ParseException e) {
            return false;
        }
    }
}
