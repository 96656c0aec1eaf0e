/*
 * Shows GPS fix quality on four views: a signal icon with a level number, an accuracy label and a
 * colored status line. The constructor stores the views and registers with the default EventBus,
 * so each posted GpsStatusEvent reaches updateGpsMessage on the main thread. It then draws a
 * starting state. setAccuracy updates the label and sets the color used for status codes 22 and
 * 34. While signalLevel is still 0 it also redraws the icon, and signalLevel changes only when
 * updateSignalIcon is called with a source other than 100.
 */
package com.zallabex.zmnmodule.track;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.gpsstatus.GpsStatusEvent;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpsStatusPresenter {
    private XHMainActivity activity;

    /**
     * The three status colors resolved by colorOf; unrelated to the int signalLevel field.
     */
    public enum SignalLevel {
        RED,
        YELLOW,
        BLUE
    }

    private int accuracy;
    private ImageView signalIcon;
    private TextView satelliteCountText;
    private TextView accuracyText;
    private TextView statusText;
    /**
     * Last level passed with a source other than 100; 0 means none yet, so setAccuracy still
     * drives the icon.
     */
    private int signalLevel = 0;
    /**
     * Stays -1 until an event is handled while the screen is interactive; events dropped for a
     * dark screen leave it unchanged.
     */
    private int lastEventCode = -1;


    public GpsStatusPresenter(XHMainActivity activity, ImageView signalIcon, TextView satelliteCountText, TextView accuracyText, TextView statusText) {
        this.activity = activity;
        this.signalIcon = signalIcon;
        this.satelliteCountText = satelliteCountText;
        this.accuracyText = accuracyText;
        this.statusText = statusText;
        AppSettings.getInstance().putBoolean("startlocationbynetwork", true);
        // The views must already be assigned here, because events can reach updateGpsMessage as
        // soon as this registration is done.
        EventBus.getDefault().register(this);
        initState();
    }

    /**
     * 初始状态
     */
    private void initState() {
        // Source 0 resets signalLevel to 0, which lets the setAccuracy call below pick the icon.
        updateSignalIcon(0, 0);
        // -1 means unknown: the label reads "精度 -m", the icon drops to level 0, and currentColor
        // treats -1 as blue because it is ≤ 10.
        setAccuracy(-1);
        // Shows code 1 when the GPS provider is off and 21 (searching) otherwise, using the same
        // handler as bus events.
        if (!isGpsEnabled(activity)) {
            updateGpsMessage(new GpsStatusEvent(1));
        } else {
            updateGpsMessage(new GpsStatusEvent(21));
        }
    }

    /**
     * 根据 accuracy 决定当前想要的标题颜色
     */
    private int currentColor() {
        // Worked cases: 8 gives blue, 30 gives yellow, 120 gives red.
        if (accuracy <= 10) {
            return colorOf(SignalLevel.BLUE);
        } else if (accuracy > 10 && accuracy <= 50) {
            return colorOf(SignalLevel.YELLOW);
        } else {
            return colorOf(SignalLevel.RED);
        }
    }


    public void setAccuracy(int accuracy) {
        // Clamped so that, for example, 800 is stored and shown as 500, which the mapping below
        // treats as level 1.
        if (accuracy > 500) {
            accuracy = 500;
        }
        this.accuracy = accuracy;
        if (accuracy == -1) {
            if (accuracyText != null) {
                accuracyText.setText("精度 -m");
            }
        } else {
            if (accuracyText != null) {
                accuracyText.setText("精度" + accuracy + "m");
            }
        }
        // Calls from here pass source 100, so they never overwrite signalLevel. Mapping: -1 gives
        // 0, 500 gives 1, other values below 50 give 5, 50-99 gives 4, 100-199 gives 3,
        // 200-499 gives 2.
        if (signalLevel == 0) {
            if (accuracy == -1) {
                updateSignalIcon(100, 0);
            } else if (accuracy == 500) {
                updateSignalIcon(100, 1);
            } else if (accuracy < 50) {
                updateSignalIcon(100, 5);
            } else if (accuracy < 100) {
                updateSignalIcon(100, 4);
            } else if (accuracy < 200) {
                updateSignalIcon(100, 3);
            } else if (accuracy < 500) {
                updateSignalIcon(100, 2);
            }
        }
    }

    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);//电源管理器
        // isInteractive exists only from API 20; older devices are always treated as screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive(); //若为true则是打开着
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateGpsMessage(GpsStatusEvent gpsStatusEvent) {
        int eventCode = gpsStatusEvent.eventCode;
        Log.e("GPS状态 eventCode", "lastEventCode:  " + lastEventCode + " , eventCode: " + eventCode);
        if (!isScreenOn()) {
            return;
        }
        // Codes 22 and 34 take the accuracy color and the other listed codes are red. Unknown
        // codes leave the text unchanged but are still stored in lastEventCode.
        switch (gpsStatusEvent.eventCode) {
            case 1:
                statusText.setText("GPS未开启，请开启定位服务");
                statusText.setTextColor(colorOf(SignalLevel.RED));
                break;
            case 34:
                statusText.setText("正在使用GPS定位，轨迹正常记录");
                statusText.setTextColor(currentColor());
                break;
            case 31:
                statusText.setText("网络定位，不记入轨迹");
                statusText.setTextColor(colorOf(SignalLevel.RED));
                break;
            case 21:
                statusText.setText("正在搜索GPS信号");
                statusText.setTextColor(colorOf(SignalLevel.RED));
                break;
            case 32:
                statusText.setText("轨迹不记录，GPS精度太低");
                statusText.setTextColor(colorOf(SignalLevel.RED));
                break;
            case 22:
                statusText.setText("正在使用GPS定位");
                statusText.setTextColor(currentColor());
                break;
            case 23:
                statusText.setText("正在使用网络定位");
                statusText.setTextColor(colorOf(SignalLevel.RED));
                break;
            default:
                break;
        }
        lastEventCode = eventCode;
    }

    /**
     * Source 100 marks calls from setAccuracy and does not record the level. The level is also
     * printed as text: 0 uses wifi_1 with the ddd count color, 1 and 2 use wifi_2 and wifi_3, 3
     * and 4 share wifi_4, and any other value, including 5, uses wifi_5.
     */
    public void updateSignalIcon(int source, int level) {
        if (source != 100) {
            signalLevel = level;
        }
        satelliteCountText.setText(String.valueOf(level));
        if (level == 0) {
            signalIcon.setImageResource(R.drawable.wifi_1);
            satelliteCountText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_ddd));
        } else if (level == 1) {
            signalIcon.setImageResource(R.drawable.wifi_2);
            satelliteCountText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_3C93FC));
        } else if (level == 2) {
            signalIcon.setImageResource(R.drawable.wifi_3);
            satelliteCountText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_3C93FC));
        } else if (level == 3 || level == 4) {
            signalIcon.setImageResource(R.drawable.wifi_4);
            satelliteCountText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_3C93FC));
        } else {
            signalIcon.setImageResource(R.drawable.wifi_5);
            satelliteCountText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_3C93FC));
        }

    }


    /**
     * 返回具体 int 颜色
     */
    private int colorOf(SignalLevel level) {
        int colorRes;
        switch (level) {
            case RED:
                colorRes = R.color.red;
                break;
            case YELLOW:
                colorRes = R.color.gold;
                break;
            // BLUE and any unmatched value both resolve to gps_blue.
            case BLUE:
            default:
                colorRes = R.color.gps_blue;
                break;
        }
        return activity.getResources().getColor(colorRes);
    }

    /**
     * @return true 表示开启
     */
    public boolean isGpsEnabled(Context context) {
        // Checks only GPS_PROVIDER, so network location being on does not count as enabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps;
    }

    public int getLastEventCode() {
        return lastEventCode;
    }

}
