package com.zallabex.zmnmodule.service;

import static com.zallabex.zmnmodule.track.TrackJobsSupport.column;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.gps;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.idle;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.setColumns;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.startPatrol;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.stopPatrol;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.storeTrack;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.location.LocationManager;
import android.os.Looper;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XHMainActivityTest;
import com.zallabex.zmnmodule.track.TrackJobsSupport;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import cn.dradavo.mapzone.StartTestSupport;
import cn.dradavo.mapzone.service.TrackService;
import geo.map.core.engine.base.data.location.TrackLocator;
import gis.app.base.core.common.data.track.TrackRecorder;
import standin.server.PatrolServer;
import standin.server.Req;

/** Track upkeep: the periodic job the main screen starts when it goes to the background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
public class MyJobServiceTest {
    private PatrolServer server;
    private LocationManager locationManager;

    @Before
    public void logIn() throws Exception {
        server = TrackJobsSupport.startAndLogIn();
        StartTestSupport.seenPrivacyAgreement();
        XhAppConfiguration.FunctionParameter.trackDemandTimeSecond = 0; // server setting: shorter tracks are dropped
        Field f = TrackLocator.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        locationManager = TrackJobsSupport.mainScreenHost();
    }

    @After
    public void stopServer() {
        XhAppConfiguration.FunctionParameter.trackDemandTimeSecond = 60;
        server.stop();
    }

    @Test
    public void uploadsPendingTracksRepairsAndChecksThemAndSendsTheHeartbeat() throws Exception {
        long now = System.currentTimeMillis();
        // uploaded before, but its totals were lost
        String broken = storeTrack(now - 3 * 3600_000L, 4, 1);
        ContentValues zero = new ContentValues();
        zero.put("endTime", "");
        zero.put("xh_time_sum", 0);
        setColumns(broken, zero);

        // a phone patrol ended while the server is down stays not uploaded
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        idle(100);
        TrackService service = startPatrol(activity);
        String pending = TrackRecorder.getInstance().track.getCreateTime();
        double[][] fixes = {{120.1575, 30.2545}, {113.2644, 23.1291}, {113.2651, 23.1297}};
        for (int i = 0; i < fixes.length; i++) {
            gps(locationManager, fixes[i][0], fixes[i][1], now + (i + 1) * 1000L);
        }
        Thread.sleep(1100);
        server.stop();
        stopPatrol(activity, service);
        waitFor(() -> "-1".equals(column(pending, "xh_is_commited")) && !AppSettings.getInstance().getBoolean("TRACKISOPEN", true));

        // the server is back when the job runs
        server.restart();
        Robolectric.buildService(MyJobService.class).create().startCommand(0, 1);
        waitFor(() -> "1".equals(column(pending, "xh_is_commited")));
        List<List<String>> points = server.tracks().get(0).points;
        assertEquals(fixes.length, points.size());
        for (int i = 0; i < fixes.length; i++) {
            assertEquals(Arrays.asList(String.valueOf(fixes[i][0]), String.valueOf(fixes[i][1])), points.get(i).subList(0, 2));
        }
        waitFor(() -> "240".equals(column(broken, "xh_time_sum")));
        assertEquals(TrackJobsSupport.stamp(now - 3 * 3600_000L + 240_000L), column(broken, "endTime"));

        // the next patrol is recording at the job's next round: not uploaded, and the heartbeat carries today's totals
        Thread.sleep(1100);
        startPatrol(activity);
        String recording = TrackRecorder.getInstance().track.getCreateTime();
        int beats = heartbeats().size();
        // the check against the server runs two minutes after the job starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        waitFor(() -> heartbeats().size() > beats && "1".equals(column(pending, "check_type")));
        Req beat = heartbeats().get(heartbeats().size() - 1);
        assertEquals("[113.2651,23.1297]", beat.s("position"));
        assertTrue(Integer.parseInt(beat.s("distance")) > 0);
        assertTrue(Integer.parseInt(beat.s("time")) > 0);
        assertEquals(1, server.tracks().size());
        assertEquals("0", column(recording, "xh_is_commited"));
        assertEquals("", column(broken, "check_type"));
    }

    /** The job's heartbeats (the notice poll, also heartBeat.do, carries no position). */
    private List<Req> heartbeats() {
        return server.requests("/heartBeat.do").stream().filter(r -> !r.s("position").isEmpty())
                .collect(java.util.stream.Collectors.toList());
    }
}
