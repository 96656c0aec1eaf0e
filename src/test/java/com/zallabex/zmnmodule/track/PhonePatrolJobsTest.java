package com.zallabex.zmnmodule.track;

import static com.zallabex.zmnmodule.track.TrackJobsSupport.column;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.fix;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XHMainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.dradavo.mapzone.StartTestSupport;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.service.TrackService;
import geo.map.core.engine.base.data.location.TrackLocator;
import gis.app.base.core.common.data.track.TrackRecorder;
import standin.server.PatrolServer;

/** Phone patrol on the main screen: start, GPS fixes become track points, stop closes and uploads the track. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
public class PhonePatrolJobsTest {
    private PatrolServer server;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        server = TrackJobsSupport.startAndLogIn();
        StartTestSupport.seenPrivacyAgreement();
        Field f = TrackLocator.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps start patrol; the system starts the track service the screen asked for. */
    private TrackService startPatrol(XHMainActivity activity) throws Exception {
        activity.findViewById(R.id.xh_map_start_track_img).performClick();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!TrackService.class.getName().equals(intent.getComponent().getClassName()));
        TrackService service = Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> TrackRecorder.getInstance().track != null);
        idle(1600);
        return service;
    }

    private void walk(long start, int fixes) {
        for (int i = 1; i <= fixes; i++) {
            android.location.Location fix = fix(116.3, 39.9 + i * 0.001, start + i * 1000L);
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            idle(1000);
        }
    }

    /** Taps stop patrol, confirms, and the system stops the track service. */
    private void stopPatrol(XHMainActivity activity, TrackService service) {
        activity.findViewById(R.id.main_map_stop_track_btn_rl).performClick();
        idle(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        service.onDestroy();
        idle(1500);
    }

    @Test
    public void fixesBecomePointsAndStopClosesAndUploadsTheTrack() throws Exception {
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        idle(100);
        TrackService service = startPatrol(activity);
        String createTime = TrackRecorder.getInstance().track.getCreateTime();
        walk(System.currentTimeMillis(), 3);

        assertEquals(3, TrackRecorder.getInstance().trackStore.getPoints(createTime).size());
        // the panel's timer ticks once a second
        Thread.sleep(1100);
        idle(0);
        assertEquals("0.22公里", ((TextView) activity.findViewById(R.id.patrol_status_distance_tv)).getText().toString());
        String elapsed = ((TextView) activity.findViewById(R.id.patrol_status_timesum_chronometer)).getText().toString();
        assertTrue(elapsed, elapsed.matches("00:00:0[1-9]"));
        activity.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
        idle(100);
        String info = StartTestSupport.texts(activity.findViewById(R.id.realtabcontent));
        assertTrue(info, info.contains("里程:0.22公里"));

        stopPatrol(activity, service);
        waitFor(() -> "1".equals(column(createTime, "xh_is_commited")));
        assertFalse(column(createTime, "endTime").isEmpty());
        assertEquals(1, server.tracks().size());
        assertEquals(3, server.tracks().get(0).points.size());
        assertEquals("0.22", server.tracks().get(0).distance);
    }
}
