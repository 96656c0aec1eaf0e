package com.zallabex.zmnmodule.network3;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

import gis.app.base.core.common.data.track.TrackRecorder;

/**
 * 当天轨迹的合计：下标 0 为时长（秒），1 为距离（米），与 AutoUploadUtils.getCurrentDayTimeOrDistanceSum 相同
 */
public class TrackStatistics {

    public static int[] getTotals() {
        int[] totals = new int[2];
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Cursor cursor = TrackRecorder.getInstance().trackStore.rawQuery(
                "SELECT sum(xh_time_sum), sum(distance) FROM track WHERE track_create_time LIKE ?", new String[]{today + "%"});
        if (cursor.moveToFirst()) {
            totals[0] = cursor.getInt(0);
            totals[1] = cursor.getInt(1);
        }
        cursor.close();
        return totals;
    }
}
