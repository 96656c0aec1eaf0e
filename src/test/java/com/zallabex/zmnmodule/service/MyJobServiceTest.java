package com.zallabex.zmnmodule.service;

import static com.zallabex.zmnmodule.track.TrackJobsSupport.column;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.setColumns;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.storeTrack;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.track.TrackJobsSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.server.PatrolServer;
import standin.server.Req;

/** Track upkeep: the periodic job the main screen starts when it goes to the background. */
@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {
    private PatrolServer server;

    @Before
    public void logIn() throws Exception {
        server = TrackJobsSupport.startAndLogIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadsPendingTracksRepairsAndChecksThemAndSendsTheHeartbeat() throws Exception {
        long now = System.currentTimeMillis();
        String pending = storeTrack(now - 2 * 3600_000L, 3, -1);
        // uploaded before, but its totals were lost
        String broken = storeTrack(now - 3 * 3600_000L, 4, 1);
        ContentValues zero = new ContentValues();
        zero.put("endTime", "");
        zero.put("xh_time_sum", 0);
        setColumns(broken, zero);
        AppStatus.getInstance().setTrackCreateTime(pending);
        LocationProvider.getInstance().setLongitude(116.3);
        LocationProvider.getInstance().setLatitude(39.9);

        Robolectric.buildService(MyJobService.class).create().startCommand(0, 1);

        waitFor(() -> "1".equals(column(pending, "xh_is_commited")));
        assertEquals(1, server.tracks().size());
        assertEquals(3, server.tracks().get(0).points.size());
        waitFor(() -> "240".equals(column(broken, "xh_time_sum")));
        assertEquals(TrackJobsSupport.stamp(now - 3 * 3600_000L + 240_000L), column(broken, "endTime"));
        waitFor(() -> !server.requests("/heartBeat.do").isEmpty());
        Req beat = server.requests("/heartBeat.do").get(0);
        assertEquals("[116.3,39.9]", beat.s("position"));
        assertTrue(Integer.parseInt(beat.s("distance")) > 0);
        assertTrue(Integer.parseInt(beat.s("time")) > 0);

        // the check against the server runs two minutes later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        waitFor(() -> "1".equals(column(pending, "check_type")));
        assertEquals("", column(broken, "check_type"));
    }
}
