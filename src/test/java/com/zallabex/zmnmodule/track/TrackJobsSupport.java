package com.zallabex.zmnmodule.track;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import cn.dradavo.mapzone.StartTestSupport;
import cn.dradavo.mapzone.service.TrackService;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.login.LoginState;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import gis.app.base.core.common.data.track.TrackPoint;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackStore;
import standin.server.PatrolServer;

/** The track tests' shared steps: a fresh app state, the server stand-in, and the session seeded as login does. */
public class TrackJobsSupport {
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "patrol123";

    public static PatrolServer startAndLogIn() throws Exception {
        for (Class<?> c : new Class<?>[]{AppSettings.class, BusinessDatabase.class, UserSession.class, LoginState.class,
                NetworkMonitor.class, AppExecutor.class, AppStatus.class, TrackRecorder.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        PatrolServer server = PatrolServer.start(0, Paths.get("stubs/standin/server/users.json"));
        HttpConstatnt.ROOT_IP_PORT = server.baseUrl();
        HttpConstatnt.ROOT_IP_PORT_ROOT = server.baseUrl();
        HttpConstatnt.baseUrl = "http://localhost:" + server.port();
        BusinessDatabase.getInstance().openForUser(PHONE);
        logInAgain();
        UserSession.getInstance().getUser().setUser_id("1");
        // what the login screen and the main screen keep of the session
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("last_login_phone", PHONE).commit();
        AppSettings.getInstance().putString("user_phone_num", PHONE);
        AppSettings.getInstance().putString("token", UserSession.getInstance().getToken());
        return server;
    }

    /** The launcher's login request and what the app keeps of its answer. */
    public static void logInAgain() throws Exception {
        String payload = StartTestSupport.loginPayload(PHONE, PASSWORD);
        XhUser user = UserSession.getInstance().getUser();
        user.setUser_phone_num(PHONE);
        user.setUser_password(PASSWORD);
        assertTrue(UserSession.getInstance().applyLoginInfo(payload));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** Ten minutes ago, or the day's first second when today is younger than that. */
    static long tenMinutesAgoToday() {
        long now = System.currentTimeMillis();
        try {
            long midnight = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(stamp(now).substring(0, 8)).getTime();
            return Math.max(now - 600_000L, midnight + 1000);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String stamp(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }

    public static Location fix(double lon, double lat, long time) {
        Location location = new Location("gps");
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(5f);
        location.setTime(time);
        return location;
    }

    /** A stored track of this user created at start with one point a minute walking north, and its upload state. */
    public static String storeTrack(long start, int points, int uploadState) {
        if (!stamp(start).substring(0, 8).equals(stamp(start + points * 60000L).substring(0, 8))) {
            start -= (points + 1) * 60000L; // keeps the whole track inside one day
        }
        TrackStore store = TrackRecorder.getInstance().trackStore;
        String createTime = stamp(start);
        store.createTrack(createTime, 0, 0);
        TrackRecorder.getInstance().resetTrack();
        for (int i = 1; i <= points; i++) {
            TrackPoint point = TrackRecorder.getInstance().createTrackPoint(fix(116.3, 39.9 + i * 0.001, start + i * 60000L));
            TrackRecorder.getInstance().savePoint(point, createTime);
        }
        TrackRecorder.getInstance().resetTrack();
        store.updateUploadStatus(createTime, uploadState);
        return createTime;
    }

    public static String column(String createTime, String column) {
        android.database.Cursor c = TrackRecorder.getInstance().trackStore.rawQuery(
                "SELECT " + column + " FROM track WHERE track_create_time = ?", new String[]{createTime});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static void setColumns(String createTime, ContentValues values) {
        TrackRecorder.getInstance().trackStore.update("track", values, " track_create_time = ?", new String[]{createTime});
    }

    /** Seconds from a create time (yyyyMMddHHmmss) to 23:59:59 of its day. */
    public static long secondsToEndOfDay(String createTime) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return (f.parse(createTime.substring(0, 8) + "235959").getTime() - f.parse(createTime).getTime()) / 1000;
    }

    /** The host's part for the main screen: location permissions, GPS on, the location service bound. */
    public static android.location.LocationManager mainScreenHost() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        cn.dradavo.mapzone.service.LocationService service = org.robolectric.Robolectric.setupService(cn.dradavo.mapzone.service.LocationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new android.content.ComponentName(
                RuntimeEnvironment.getApplication(), cn.dradavo.mapzone.service.LocationService.class), service.onBind(null));
        return lm;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The system starts the track service the screen asked for. */
    public static TrackService awaitTrackService() throws Exception {
        final android.content.Intent[] started = {null};
        waitFor(() -> {
            android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && TrackService.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildService(TrackService.class, started[0]).create().startCommand(0, 1).get();
    }

    /** Taps start patrol; the system starts the track service the screen asked for. */
    public static TrackService startPatrol(XHMainActivity activity) throws Exception {
        android.view.View start = activity.findViewById(R.id.xh_map_start_track_img);
        assertTrue(start.isShown());
        start.performClick();
        TrackService service = awaitTrackService();
        waitFor(() -> TrackRecorder.currentTrack != null);
        idle(1600);
        return service;
    }

    /** The GPS reports a fix; a second passes. */
    public static void gps(android.location.LocationManager lm, double lon, double lat, long time) {
        Location fix = fix(lon, lat, time);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        idle(1000);
    }

    /** Taps stop patrol, confirms, and the system stops the track service. */
    public static void stopPatrol(XHMainActivity activity, TrackService service) {
        android.view.View stop = activity.findViewById(R.id.main_map_stop_track_btn_rl);
        assertTrue(stop.isShown());
        stop.performClick();
        idle(100);
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        service.onDestroy();
        idle(1500);
    }
}
