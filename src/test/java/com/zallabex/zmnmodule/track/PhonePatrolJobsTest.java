package com.zallabex.zmnmodule.track;

import static com.zallabex.zmnmodule.track.TrackJobsSupport.column;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.awaitTrackService;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.idle;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.startPatrol;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.stopPatrol;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XHMainActivityTest;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cn.dradavo.mapzone.StartTestSupport;
import cn.dradavo.mapzone.service.TrackService;
import geo.map.core.engine.base.data.location.TrackLocator;
import gis.app.base.core.common.data.track.TrackRecorder;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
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
        // server setting: tracks shorter than this are dropped when they end
        XhAppConfiguration.FunctionParameter.trackDemandTimeSecond = 0;
        Field f = TrackLocator.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        locationManager = TrackJobsSupport.mainScreenHost();
    }

    @After
    public void tearDown() {
        XhAppConfiguration.FunctionParameter.trackDemandTimeSecond = 60;
        server.stop();
    }

    /** The GPS reports a fix; a second passes. */
    private void gps(double lon, double lat, long time) {
        TrackJobsSupport.gps(locationManager, lon, lat, time);
    }

    private void walk(long start, int fixes) {
        for (int i = 1; i <= fixes; i++) {
            gps(116.3, 39.9 + i * 0.001, start + i * 1000L);
        }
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
        activity.tabHost.getTabWidget().getChildTabViewAt(0).performClick();
        idle(100);

        stopPatrol(activity, service);
        waitFor(() -> "1".equals(column(createTime, "xh_is_commited")));
        assertFalse(column(createTime, "endTime").isEmpty());
        assertEquals(1, server.tracks().size());
        assertEquals(3, server.tracks().get(0).points.size());
        assertEquals("0.22", server.tracks().get(0).distance);
    }

    @Test
    public void withTheServerDownTheEndedTrackStaysNotUploaded() throws Exception {
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        idle(100);
        TrackService service = startPatrol(activity);
        String createTime = TrackRecorder.getInstance().track.getCreateTime();
        walk(System.currentTimeMillis(), 2);
        Thread.sleep(1100);
        server.stop();

        stopPatrol(activity, service);
        waitFor(() -> "-1".equals(column(createTime, "xh_is_commited")) && !AppSettings.getInstance().getBoolean("TRACKISOPEN", true));
        assertFalse(column(createTime, "endTime").isEmpty());
        assertTrue(server.tracks().isEmpty());
    }

    @Test
    public void managedAreaButtonShowsTheAreaAndFixesOutsideShowTheNotice() throws Exception {
        // the user's data document holds the managed area (a polygon in longitude/latitude)
        java.io.File dir = new java.io.File(AppSettings.getInstance().getUserDataPath());
        dir.mkdirs();
        android.database.sqlite.SQLiteDatabase doc = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                new java.io.File(dir, TrackJobsSupport.PHONE + ".db"), null);
        doc.execSQL("CREATE TABLE XH_MANAGE_AREA (pk_uid INTEGER PRIMARY KEY, NAME TEXT, SHAPE TEXT)");
        doc.execSQL("INSERT INTO XH_MANAGE_AREA (NAME, SHAPE) VALUES (?, ?)", new Object[]{"管护区",
                "POLYGON((116.0 39.0, 117.0 39.0, 117.0 40.0, 116.0 40.0, 116.0 39.0))"});
        doc.close();
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        idle(100);
        activity.openLastProject();
        idle(100);

        activity.findViewById(R.id.ll_guanhuqu).performClick();
        idle(100);
        MapControl map = activity.getMapControl();
        assertNotNull(map.getGeoMap().getHighlightedShape());
        assertEquals(116.5, map.getCenterX(), 0.001);
        assertEquals(39.5, map.getCenterY(), 0.001);

        TrackService service = startPatrol(activity);
        View notice = activity.findViewById(R.id.tv_guan_hu_qu_error_msg);
        gps(118.0, 41.0, System.currentTimeMillis());
        assertEquals(View.VISIBLE, notice.getVisibility());
        gps(116.5, 39.5, System.currentTimeMillis() + 1000);
        assertEquals(View.GONE, notice.getVisibility());
        service.onDestroy();
    }

    /** A track left recording when the app was killed: the engine still holds it open and the settings flag it. */
    private static String killedWhileRecording(long start) {
        String createTime = TrackJobsSupport.storeTrack(start, 2, 0);
        TrackRecorder.getInstance().trackStore.setOpenTrack(createTime);
        AppSettings.getInstance().putBoolean("TRACKISOPEN", true);
        AppSettings.getInstance().putString("TRACKCREATETIME", createTime);
        return createTime;
    }

    private static View unfinishedTrackChoice(String button) {
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && StartTestSupport.texts(shown.getWindow().getDecorView()).contains("程序上次关闭时有未结束的轨迹，是否继续记录轨迹？")) {
                dialog = shown;
            }
        }
        assertNotNull(dialog);
        return dialog.findViewById(button.equals("继续") ? cn.dradavo.mapzone.R.id.dialog_sure : cn.dradavo.mapzone.R.id.dialog_cancel);
    }

    @Test
    public void anotherDaysUnfinishedTrackIsClosedAtTheEndOfItsDay() throws Exception {
        long yesterday = System.currentTimeMillis() - 24 * 3600_000L;
        String createTime = killedWhileRecording(yesterday);

        Robolectric.buildActivity(XHMainActivity.class).setup();
        idle(100);
        assertEquals(createTime.substring(0, 8) + "235959", column(createTime, "endTime"));
        assertEquals(String.valueOf(TrackJobsSupport.secondsToEndOfDay(createTime)), column(createTime, "xh_time_sum"));
        assertFalse(AppSettings.getInstance().getBoolean("TRACKISOPEN", true));
        assertTrue(TrackRecorder.getInstance().trackStore.getOpenTrack().isEmpty());
    }

    @Test
    public void continuingAnUnfinishedTrackRecordsIntoTheSameTrack() throws Exception {
        String createTime = killedWhileRecording(TrackJobsSupport.tenMinutesAgoToday());
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        idle(100);
        unfinishedTrackChoice("继续").performClick();
        TrackService service = awaitTrackService();
        waitFor(() -> TrackRecorder.getInstance().track != null);
        gps(116.3, 39.95, System.currentTimeMillis());

        assertEquals(createTime, TrackRecorder.getInstance().track.getCreateTime());
        assertEquals(3, TrackRecorder.getInstance().trackStore.getPoints(createTime).size());
        assertEquals(1, TrackRecorder.getInstance().trackStore.getTracksByUser(TrackJobsSupport.PHONE).size());
        service.onDestroy();
    }

    @Test
    public void endingAnUnfinishedTrackClosesIt() throws Exception {
        String createTime = killedWhileRecording(TrackJobsSupport.tenMinutesAgoToday());
        Robolectric.buildActivity(XHMainActivity.class).setup();
        idle(100);
        unfinishedTrackChoice("结束").performClick();
        idle(1500);

        assertFalse(AppSettings.getInstance().getBoolean("TRACKISOPEN", true));
        assertTrue(TrackRecorder.getInstance().trackStore.getOpenTrack().isEmpty());
        assertFalse(column(createTime, "endTime").isEmpty());
    }
}
