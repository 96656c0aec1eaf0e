/*
 * A foreground service records a GPS track. It registers with a TrackLocator and turns each
 * non-network fix into a TrackPoint through the TrackRecorder singleton. On every handled fix it
 * posts a GpsStatusEvent on EventBus, refreshes the track display while the screen is on, and
 * passes accepted points to the application's TrackPointListeners. onCreate builds the
 * notification and goes foreground on API 26+. onStartCommand registers the screen receiver once,
 * starts locating and, unless told to continue, starts a new track. onDestroy clears the stored
 * track flags, stops the recorder and unregisters from both the locator and the receiver.
 */
package cn.dradavo.mapzone.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.gpsstatus.GpsStatusEvent;
import cn.dradavo.mapzone.listener.TrackPointListener;

import com.calvira.dradavo.location.LocationListener;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.handler.MessageHandler;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import geo.map.core.engine.base.data.location.TrackLocator;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackPoint;

public class TrackService extends Service implements LocationListener {

    private final IBinder binder = new TrackBinder();
    private TrackLocator locator;
    private TrackRecorder trackRecorder;
    private ScreenReceiver screenReceiver;
    private boolean screenOn;
    public static TrackService instance;
    private NotificationManager notificationManager;
    private RemoteViews notificationView;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * gpsStatus stays -1 until the first update. When a point is rejected for any reason other
     * than low accuracy, the last value is posted again.
     */
    private int gpsStatus = -1;
    private long gpsStartTime;
    public TrackService(){
        // Work is throttled to one run per 50 ms. For messages at 1000, 1030 and 1060 ms, the
        // first acts, the second is skipped (30 ≤ 50) and the third acts (60 > 50). A non-null
        // notificationView implies onCreate already set notificationManager, because
        // createNotification runs after it.
        new MessageHandler(null) {
            long now = 0;
            long preSave = 0;

            @Override
            public void handleMessageTry(Message msg) throws Exception {
                now = System.currentTimeMillis();
                if (now - preSave > 50) {
                    setForegroundService(TrackService.this);
                    setActionDescription("刷新轨迹通知栏");
                    long schemeStartTime = gpsStartTime;
                    if (notificationView != null) {
                        notificationManager.notify(2000, notificationBuilder.build());
                    }
                    preSave = now;
                }
            }
        };
        // screenOn starts true so the display refreshes before any screen broadcast arrives.
        screenOn = true;
    }

    private void initScreenReceiver(){
        Logger.log("TrackService->initScreenReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // screenReceiver must be assigned before this call. onStartCommand creates one only when
        // none is registered.
        registerReceiver(screenReceiver, intentFilter);
    }
    /**
     * This uses id 2000, the same id the handler's notify calls use, so they update this
     * foreground notification. It is skipped when createNotification returned null.
     */
    private void startForegroundService(){
        Logger.log("TrackService->setForegroundService");
        if(notificationBuilder != null){
            startForeground(2000,notificationBuilder.build());
        }
    }
    private void startGpsRecord(){
        Logger.log("TrackService->startGpsRecord");
        // The start time comes from the recorder's create time through parseTime, so an empty or
        // "0" value yields the current time.
        gpsStartTime = parseTime(TrackRecorder.getInstance().getCreateTime());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class TrackBinder extends Binder {
    }
    @Override
    public void onCreate() {
        Logger.log("TrackService->onCreate");
        new ContextTask(this) {
            @Override
            public void run(Context context) throws Exception {
                // notificationManager must be assigned before createNotification, because
                // createNotificationChannel uses it.
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                instance = TrackService.this;
                notificationBuilder = createNotification();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        Logger.log("TrackService->onDestroy");
        // These persisted keys are reset, so stored settings no longer describe a running track
        // after the service ends.
        AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
        AppSettings.getInstance().putString("TRACKCREATETIME", "");
        endService();
        stopScreenStateUpdate();
        notificationManager.cancel(1222);
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("TrackService->onStartCommand");
        // The receiver is registered only once per service lifetime. stopScreenStateUpdate nulls
        // it, which lets a later start register a fresh one.
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            initScreenReceiver();
        }
        // When the "isStartTrackCardsService" extra is true, locating is neither started nor
        // registered; only the start time is recorded.
        initLocation(intent != null && intent.getBooleanExtra("isStartTrackCardsService", false));
        // A null intent counts as not continuing, so the system restarting the service begins a
        // new track.
        boolean isContinue = intent != null && intent.getBooleanExtra("isContinue", false);
        trackRecorder = TrackRecorder.getInstance();
        if (!isContinue) {
            // startNewTrack runs on the AsyncTask pool, off the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                    trackRecorder.startNewTrack()
            );
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    /**
     * As a side effect this assigns the notificationBuilder field, and it returns null on any
     * exception. Tapping the notification opens the application's main activity with the action
     * "OPEN_FROM_NOTICE_BAR".
     */
    private NotificationCompat.Builder createNotification() {
        try {
            Logger.log("TrackService->createNotification");
            notificationView = new RemoteViews(getPackageName(), R.layout.track_notification_bar);
            Intent intent = new Intent(this, MapzoneApplication.getInstance().getMainActivityClass());
            intent.setAction("OPEN_FROM_NOTICE_BAR");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
            notificationBuilder = new NotificationCompat.Builder(this, "zmngj");
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setContent(notificationView);
            notificationBuilder.setTicker("轨迹通知栏启动");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setContentIntent(pendingIntent);
            // Vibration, sound and lights are cleared so that repeated notify calls from the
            // handler stay silent.
            notificationBuilder.setVibrate((long[]) null);
            notificationBuilder.setVibrate(new long[]{0});
            notificationBuilder.setSound((Uri) null);
            notificationBuilder.setLights(0, 0, 0);
            return notificationBuilder;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    @TargetApi(26)
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("zmngj", getString(R.string.app_name) + "轨迹服务", NotificationManager.IMPORTANCE_MIN);
        channel.setSound(null, null);
        channel.enableLights(true);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }
    public static TrackService getInstance(){
        return instance;
    }
    public void stopScreenStateUpdate(){
        Logger.log("TrackService->stopScreenStateUpdate");
        unregisterReceiver(screenReceiver);
        screenReceiver = null;
    }
    /**
     * This applies the same rules as onLocationChanged but does not notify TrackPointListeners. A
     * network fix posts 31. A rejected point posts 32 when the recorder's status message holds the
     * low-accuracy text, and the previous value otherwise. An accepted point is added and posts
     * 34.
     */
    public void recordTrackPoint(Location location){
        if(trackRecorder != null){
            Log.e("GPS状态","TrackService，轨迹记录中 : " + location.getProvider() +
                    "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
            Logger.log("TrackService，轨迹记录中 : " + location.getProvider() + "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
            // Network-provider fixes are never recorded, only reported through the status event.
            if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
                gpsStatus = 31;
                EventBus.getDefault().post(new GpsStatusEvent(gpsStatus));
                return;
            }
            TrackPoint trackPoint = trackRecorder.createTrackPoint(location);
            if(trackPoint == null){
                Logger.log("TrackService->trackPoint == null");

                if (trackRecorder.statusMessage.toString().contains("GPS精度过低")) {
                    gpsStatus = 32;
                    EventBus.getDefault().post(new GpsStatusEvent(gpsStatus));
                } else {
                    EventBus.getDefault().post(new GpsStatusEvent(gpsStatus));
                }
                return;
            }
            if(trackPoint != null){
                trackRecorder.addTrackPoint(trackPoint);
                gpsStatus = 34;
                EventBus.getDefault().post(new GpsStatusEvent(gpsStatus));
                if(screenOn){
                   MapzoneApplication.getInstance().getTrackDisplay().refresh();
                }
            }
        }
    }
    /**
     * The locator is created and started only the first time, but this service registers with it
     * on every call.
     */
    public void initLocation(boolean isStartTrackCardsService) {
        Logger.log("TrackService->initLocation");
        if(!isStartTrackCardsService){
            if (locator == null) {
                locator = TrackLocator.getInstance((Context) TrackService.this);
                locator.start();
            }
            locator.register((LocationListener) TrackService.this);
        }

        startGpsRecord();
    }
    /**
     * Nulling trackRecorder makes later location callbacks ignore fixes. The locator is only
     * unregistered, not stopped.
     */
    public void endService() {
        Logger.log("TrackService->endService");
        if(trackRecorder != null){
            trackRecorder.stop();
            trackRecorder = null;
        }

        if(locator != null){
            locator.unregister(TrackService.this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if(trackRecorder != null){
            Log.e("GPS状态","TrackService，轨迹记录中 : " + location.getProvider() +
                    "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
            Logger.log("TrackService，轨迹记录中 : " + location.getProvider() + "  location位置 x:" + location.getLongitude() + " y:" + location.getLatitude() + " 精度：" + location.getAccuracy());
            // A network fix posts 31 and is not recorded.
            if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
                gpsStatus = 31;
                EventBus.getDefault().post(new GpsStatusEvent(gpsStatus));
                return;
            }
            TrackPoint trackPoint = trackRecorder.createTrackPoint(location);
            if(trackPoint == null){
                Logger.log("TrackService->trackPoint == null");

                // The status message is checked for the low-accuracy text, which selects 32. Any
                // other rejection reposts the previous gpsStatus.
                if (trackRecorder.statusMessage.toString().contains("GPS精度过低")) {
                    gpsStatus = 32;
                    EventBus.getDefault().post(new GpsStatusEvent(gpsStatus));
                } else {
                    EventBus.getDefault().post(new GpsStatusEvent(gpsStatus));
                }
                return;
            }
            if(trackPoint != null){
                trackRecorder.addTrackPoint(trackPoint);
                gpsStatus = 34;
                EventBus.getDefault().post(new GpsStatusEvent(gpsStatus));
                if(screenOn){
                    MapzoneApplication.getInstance().getTrackDisplay().refresh();
                }
            }
            // This is reached only with an accepted point, so listeners never receive a null
            // trackPoint.
            dispatchTrackPoint(location,trackPoint);
        }
    }

    private void dispatchTrackPoint(Location location, TrackPoint trackPoint){
        // A null list from the application means nothing is dispatched.
        List<TrackPointListener> listeners = MapzoneApplication.getInstance().getTrackPointListeners();
        if (listeners != null) {
            for (TrackPointListener l : listeners)
                l.onTrackPoint(location,trackPoint);
        }
    }
    /**
     *转换时间
     *时间为空或为"0"时,默认当前系统时间;解析失败时返回0
     */
    private long parseTime(String s) {
        if (TextUtils.isEmpty(s) || s.equals("0")) {
            return System.currentTimeMillis();
        }
        long time = 0;
        // A value containing "-" selects the dashed pattern and anything else uses the compact
        // one. Parsing uses the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        if (s.contains("-")) {
            format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        }
        try {
            Date date = format.parse(s);
            time = date.getTime();
        } catch (ParseException e) {
            Log.e("TrackService", "ParseException:" + e.getMessage());
        }
        return time;
    }

    /**
     * Only location updates matter for recording, so the other listener callbacks are left empty.
     */
    @Override
    public void onSatelliteStatus(int numSatellites, int numSvsUsedInFix) {

    }

    @Override
    public void onFirstFix(long timeToFirstFix, String model) {

    }


    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Only the screen on and off actions change screenOn; any other action leaves it unchanged.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
            }
        }
    }
}
