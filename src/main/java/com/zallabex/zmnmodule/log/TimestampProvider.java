/*
 * Supplies the current local time as "yyyy-MM-dd HH:mm:ss" followed by PhoneUtils.defaultValue,
 * through a single lazily created instance.
 */
package com.zallabex.zmnmodule.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.zallabex.zmnmodule.util.PhoneUtils;

public class TimestampProvider {

    private static TimestampProvider instance;

    private TimestampProvider() {
    }


    public static TimestampProvider getInstance() {
        if (instance == null) {

            instance = new TimestampProvider();

        }
        return instance;
    }

    public String getFormattedNow() {
        Date currentDate = new Date();
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestampString = timestampFormat.format(currentDate);
        return timestampString + PhoneUtils.defaultValue;
    }


}
