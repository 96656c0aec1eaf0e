package com.dradavo.update.grauscaleupdate;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import main.cn.forestar.mapzone.map_controls.notify.NotificationHelper;

/**
 * 更新检查前取一次位置：取系统最近一次的定位交给 UpdateManager（没有时为 null，读取保存的位置），随后服务结束
 */
public class UpdateLocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(this, NotificationHelper.CHANNEL_ID)
                    .setSmallIcon(NotificationHelper.getInstance().getSmallIcon())
                    .setContentTitle("正在检查更新")
                    .build();
            startForeground(1001, notification);
        }
        UpdateManager.getInstance().setLocation(getLastLocation());
        return START_NOT_STICKY;
    }

    private Location getLastLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
