/*
 * A bound service owns a TrackLocator and fans out every location, provider, status, satellite and
 * first-fix callback to the LocationListeners that clients register. onCreate goes foreground on
 * API 26+ and then starts locating. Clients bind through LocalBinder to reach the instance and add
 * or remove listeners, stop locating or restart it. A static ServiceConnection set through
 * setServiceConnection is also handed the binder from onStartCommand on API 26+.
 */
package cn.dradavo.mapzone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.location.GpsLocator;
import com.calvira.dradavo.location.LocationListenerRegistry;
import com.calvira.dradavo.location.LocationListener;
import com.calvira.dradavo.error.ContextTask;
import geo.map.core.engine.base.data.location.TrackLocator;

import java.util.ArrayList;

public class LocationService extends Service implements LocationListener, LocationListenerRegistry {
	/**
	 * The binder only works in-process, since getService returns the live service object for
	 * direct method calls.
	 */
	public class LocalBinder extends Binder {
		public LocationService getService() {
			// Return this instance so clients can call public methods
			return LocationService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private TrackLocator locator;
	/**
	 * addListener keeps entries unique, and every callback iterates this list in registration
	 * order. onDestroy clears it.
	 */
	private ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
	/**
	 * It is static so a caller can set it before the service instance exists. It is shared by
	 * every instance of the service.
	 */
	private static ServiceConnection serviceConnection;
	
	/**
	 * On API 26+ the "location_change" channel must exist before a notification naming it can be
	 * shown, so it is created first. The notification is low importance, ongoing and alerts only
	 * once.
	 */
	private void showForegroundNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
		    String channelName = getString(R.string.app_name) + "定位服务";
		    int importance = NotificationManager.IMPORTANCE_LOW;
		    NotificationChannel notificationChannel = new NotificationChannel("location_change",channelName, importance);
		    notificationChannel.setDescription("定位服务");
		    notificationManager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "location_change");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle("定位服务");
		builder.setContentText("正在后台获取当前设备的位置。");
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		Notification notification = builder.build();
		startForeground(1015, notification);
	}
	
	@Override
	public void addListener(LocationListener listener) {
		if (listeners != null) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * The first call obtains the shared locator. Later calls stop it before starting again, so
	 * each call restarts it, and this service re-registers as its listener every time.
	 */
	public void startLocating() {
		if (locator == null)
			locator = TrackLocator.getInstance((Context) this);
		else
			locator.stop();
		locator.start();
		locator.register((LocationListener) this);
	}

	/**
	 * This needs startLocating to have run first. A null locator here would throw a
	 * NullPointerException.
	 */
	public synchronized void stopLocating() {
		locator.stop();
	}

	
	/**
	 * This is the same precondition as stopLocating. It only calls start when the locator reports
	 * it is not running.
	 */
	public synchronized void restartIfStopped() {
		if(!locator.isRunning()){
			locator.start();
		}	
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This has to happen in onCreate so the service is promoted to foreground before
			// locating begins.
			showForegroundNotification();
		}
		startLocating();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listeners != null)
			listeners.clear();
		// locator is null only if startLocating failed before assigning it.
		if (locator != null) {
			// 停止定位
			locator.stop();
			// 反注册
			locator.unregister(this);
		}
		NotificationManager mManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mManger.cancel(2000);
	}

	@Override
	public void onProviderDisabled(String provider) {
		for (LocationListener l : listeners)
			l.onProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		for (LocationListener l : listeners)
			l.onProviderEnabled(provider);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			//开启服务后，通知Activity
			if (serviceConnection != null) {
				// This passes a null ComponentName together with the local binder, so the
				// registered connection gets the same binder a real bind would give it.
				serviceConnection.onServiceConnected(null,binder);
			}
		}
		 return result;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		for (LocationListener l : listeners)
			l.onStatusChanged(provider, status, extras);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onLocationChanged(final Location location) {
		new ContextTask(this) {

			@Override
			public void run(Context context) throws Exception {
				for (LocationListener l : listeners) {
					l.onLocationChanged(new Location(location));
				}
			}

		};
	}

	
	@Override
	public void onSatelliteStatus(int numSatellites, int numSvsUsedInFix) {
		for (LocationListener l : listeners)
			l.onSatelliteStatus( numSatellites, numSvsUsedInFix);
	}

	@Override
	public void onFirstFix(long timeToFirstFix, String model) {
		for (LocationListener l : listeners)
			l.onFirstFix(timeToFirstFix, model);
	}

	/**
	 * This returns null until startLocating has obtained the locator.
	 */
	public GpsLocator getLocator() {
		return locator;
	}

	/**
	 * 设置服务连接监听器
	 */
	public static void setServiceConnection(ServiceConnection connection) {
		serviceConnection = connection;
	}

	@Override
	public void removeListener(LocationListener listener) {
		if(listeners != null && listeners.contains(listener))
			listeners.remove(listener);
	}

	@Override
	public GpsStatus getGpsStatus() {
		// This also needs startLocating to have set locator.
		return locator.getStatus();
	}
}
