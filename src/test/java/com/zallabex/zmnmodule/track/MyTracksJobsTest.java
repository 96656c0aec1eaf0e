package com.zallabex.zmnmodule.track;

import static com.zallabex.zmnmodule.track.TrackJobsSupport.column;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.storeTrack;
import static com.zallabex.zmnmodule.track.TrackJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XHMainActivityTest;
import com.zallabex.zmnmodule.activity.XhListTrackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.server.PatrolServer;

/** My tracks (XhListTrackActivity): the user's tracks by date with their upload state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
public class MyTracksJobsTest {
    private PatrolServer server;

    @Before
    public void logIn() throws Exception {
        server = TrackJobsSupport.startAndLogIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<View> rows(XhListTrackActivity activity) {
        ExpandableListView list = activity.getExpandableListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        View v = row.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private static int icon(View row) {
        ImageView upload = row.findViewById(R.id.time_line_item_upload);
        return shadowOf(upload.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTracksByDateUploadsPendingOneAndOpensTheMap() throws Exception {
        long now = System.currentTimeMillis();
        String today = storeTrack(now - 3600_000L, 3, -1);
        String yesterday = storeTrack(now - 26 * 3600_000L, 4, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        XhListTrackActivity activity = Robolectric.buildActivity(XhListTrackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = rows(activity);
        // newest first: a date header, its track, the next date, its track
        assertEquals(4, rows.size());
        assertEquals(day.format(new Date(now - 3600_000L)), text(rows.get(0), R.id.one_status_name));
        assertEquals(day.format(new Date(now - 26 * 3600_000L)), text(rows.get(2), R.id.one_status_name));
        assertEquals("总里程:0.22公里\n", text(rows.get(1), R.id.time_line_list_item_business_layout_content));
        assertEquals(R.drawable.time_line_ico_not_upload, icon(rows.get(1)));
        assertEquals(R.drawable.time_line_ico_uploaded, icon(rows.get(3)));
        assertFalse(rows.get(3).findViewById(R.id.time_line_item_upload).isEnabled());

        // the upload fails while the server is away: the button stays for another try
        PatrolServer down = server;
        int port = server.port();
        down.stop();
        rows.get(1).findViewById(R.id.time_line_item_upload).performClick();
        waitFor(() -> rows(activity).get(1).findViewById(R.id.time_line_item_upload).isEnabled());
        assertEquals(R.drawable.time_line_ico_not_upload, icon(rows(activity).get(1)));
        assertEquals("-1", column(today, "xh_is_commited"));

        server = PatrolServer.start(port, java.nio.file.Paths.get("stubs/standin/server/users.json"));
        TrackJobsSupport.logInAgain();
        rows(activity).get(1).findViewById(R.id.time_line_item_upload).performClick();
        waitFor(() -> "1".equals(column(today, "xh_is_commited")));
        assertEquals(R.drawable.time_line_ico_uploaded, icon(rows(activity).get(1)));
        assertEquals(1, server.tracks().size());
        assertEquals(3, server.tracks().get(0).points.size());

        rows(activity).get(3).findViewById(R.id.time_line_list_item_business_layout).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(XHMainActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("LOCATION_TRACK", map.getAction());
        assertEquals(yesterday, map.getStringExtra("TRACK_NAME"));
        assertEquals("PAGE_FROM_TRACK", map.getStringExtra("PAGE_FOR_MAP"));

        // the main screen shows that track and centres the map on it
        TrackJobsSupport.mainScreenHost();
        XHMainActivity main = Robolectric.buildActivity(XHMainActivity.class).setup().newIntent(map).get();
        shadowOf(Looper.getMainLooper()).idle();
        List<double[]> shown = main.getMapControl().getGeoMap().getTrackLayer().getTrackData().getPoints();
        assertEquals(4, shown.size());
        assertEquals(39.9025, main.getMapControl().getCenterY(), 0.0001);
    }
}
