package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.login.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import cn.dradavo.mapzone.StartTestSupport;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.wiget.ScaleView;
import geo.map.core.engine.base.data.location.TrackLocator;
import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackRecorder;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import standin.server.PatrolServer;

/** The main screen (XHMainActivity) with a session seeded as the login path leaves it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
public class XHMainActivityTest {
    /** Lets TabHost run its own code (tab indicators in the TabWidget, taps switch tabs) as on a device. */
    @Implements(TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }

    private PatrolServer server;

    @Before
    public void setUp() throws Exception {
        server = StartTestSupport.freshAppAndServer();
        for (Class<?> c : new Class<?>[]{TrackLocator.class, TrackRecorder.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BusinessDatabase.getInstance().openForUser(StartTestSupport.PHONE);
        XhUser user = new XhUser();
        user.setUser_phone_num(StartTestSupport.PHONE);
        user.setUser_id("1");
        UserSession.getInstance().setUser(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the host's part: binding the location service hands over its binder
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(XHMainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void mapTabZoomLayersGpsRowAndTabs() throws Exception {
        XhLoginActivity login = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edit_user_phone_num)).setText(StartTestSupport.PHONE);
        ((EditText) login.findViewById(R.id.login_edit_user_password)).setText(StartTestSupport.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class, StartTestSupport.awaitStarted(login))
                .setup().get();
        idle();
        MapControl map = (MapControl) activity.findViewById(cn.dradavo.mapzone.R.id.localOSMMapView);
        assertTrue(map.isShown());
        assertTrue(activity.tabHost.getTabWidget().isShown());
        for (int id : new int[]{R.id.xh_map_start_track_img, R.id.zoom_in_main_activity, R.id.zoom_out_main_activity,
                R.id.kuaijietuceng, R.id.xh_main_title_text, R.id.xh_address}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("地图", text(activity, R.id.xh_main_title_text));

        double scale = map.getMapScale();
        activity.findViewById(R.id.zoom_in_main_activity).performClick();
        idle();
        assertEquals(scale / 2, map.getMapScale(), 0.001);
        assertEquals("1:" + Math.round(scale / 2), ((ScaleView) activity.findViewById(R.id.main_scale)).getText().toString());
        activity.findViewById(R.id.zoom_out_main_activity).performClick();
        idle();
        assertEquals(scale, map.getMapScale(), 0.001);

        // 图层 and SOS are both shown on the map tab, and a touch at 图层's centre reaches 图层
        assertTrue(activity.findViewById(R.id.xh_main_page_sos_btn).isShown());
        View layers = activity.findViewById(R.id.kuaijietuceng);
        int[] at = new int[2];
        layers.getLocationInWindow(at);
        float x = at[0] + layers.getWidth() / 2f, y = at[1] + layers.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(activity.layerQuickPopup.isShowing());
        assertTrue(StartTestSupport.texts(activity.layerQuickPopup.getContentView()).contains("快捷图层"));
        activity.layerQuickPopup.dismiss();

        assertEquals("正在搜索GPS信号", text(activity, R.id.tv_main_map_gps_remind_message));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.4);
        fix.setLatitude(39.9);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("正在使用GPS定位", text(activity, R.id.tv_main_map_gps_remind_message));
        assertEquals("精度8m", text(activity, R.id.tv_main_map_gps_accuracy));

        String[] titles = {"采集", "信息", "我的"};
        for (int i = 1; i <= 3; i++) {
            activity.tabHost.getTabWidget().getChildTabViewAt(i).performClick();
            idle();
            assertEquals(titles[i - 1], text(activity, R.id.xh_main_title_text));
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(titles[i - 1]).getView());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.realtabcontent).getVisibility());
        }
        // the collect tab's add menu fills its grid from a 600 ms timer thread: let it finish within this test
        try {
            Thread.sleep(700);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
        activity.tabHost.getTabWidget().getChildTabViewAt(0).performClick();
        idle();
        assertEquals("地图", text(activity, R.id.xh_main_title_text));
        assertEquals(View.GONE, activity.findViewById(R.id.realtabcontent).getVisibility());
    }

    /** Thrown instead of ending the test JVM when the app calls System.exit. */
    static class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    /** Runs the steps with System.exit trapped; returns the status the app exited with, or null. */
    @SuppressWarnings("removal")
    private static Integer exitStatusOf(Runnable steps) {
        final Integer[] exitStatus = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new ExitTrapped(status);
            }
        });
        try {
            steps.run();
        } finally {
            System.setSecurityManager(previous);
        }
        return exitStatus[0];
    }

    @Test
    public void backTwiceWithinThreeSecondsLogsOutAndExits() {
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        idle();
        TrackRecorder.getInstance().trackStore.attach(activity);
        TrackRecorder.getInstance().startNewTrack();
        String open = TrackRecorder.getInstance().trackStore.getOpenTrack();
        assertFalse(open.isEmpty());

        assertNull(exitStatusOf(() -> {
            activity.onBackPressed();
            idle();
        }));
        assertEquals("再按一次退出巡护", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> {
            activity.onBackPressed();
            idle();
        }));
        assertEquals(2, AppStatus.getInstance().getPhoneState());
        assertTrue(TrackRecorder.getInstance().trackStore.getOpenTrack().isEmpty());
        Track closed = TrackRecorder.getInstance().trackStore.queryTrack(null, open);
        assertFalse(closed.getEndTime().isEmpty());
    }

    /** The me tab's "exit account" and "log out" rows: confirmed, they stop the card link, reset the session's settings,
     * close the open track and end the app; only "log out" turns auto-login off. */
    @Test
    public void meTabExitAndLogOutRowsEndTheApp() {
        android.content.SharedPreferences userInfo = RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_info", Context.MODE_PRIVATE);
        for (int row : new int[]{R.id.xh_setting_account_exit, R.id.xh_setting_account_exitlogin}) {
            userInfo.edit().putBoolean("automatic_login", true).commit();
            AppSettings.getInstance().putBoolean("IS_VISIBLE_MY_TEAMMATE", true);
            AppSettings.getInstance().putString("address_org_list_select_item", "120101_西山林场");
            BlueToothStateManage.getBlueToothStateManage().setBlueToothLinkState(true);
            XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
            idle();
            TrackRecorder.getInstance().trackStore.attach(activity);
            TrackRecorder.getInstance().startNewTrack();
            activity.tabHost.getTabWidget().getChildTabViewAt(3).performClick();
            idle();
            activity.getSupportFragmentManager().findFragmentByTag("我的").getView().findViewById(row).performClick();
            idle();

            assertEquals(Integer.valueOf(0), exitStatusOf(() -> {
                ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
                idle();
            }));
            assertFalse(BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState());
            assertFalse(AppSettings.getInstance().getBoolean("IS_VISIBLE_MY_TEAMMATE", true));
            assertEquals("", AppSettings.getInstance().getString("address_org_list_select_item"));
            assertTrue(TrackRecorder.getInstance().trackStore.getOpenTrack().isEmpty());
            assertEquals(row == R.id.xh_setting_account_exit, userInfo.getBoolean("automatic_login", false));
        }
    }

    /** Starting a patrol without background location asks for it; a location permission denied for good is not asked for again. */
    @Test
    public void backgroundLocationIsAskedForAndALocationDenialForGoodEndsTheRequests() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        idle();
        assertTrue(activity.findViewById(R.id.xh_map_start_track_img).isShown());
        activity.findViewById(R.id.xh_map_start_track_img).performClick();
        idle();
        android.widget.Button confirm = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm.isShown());
        confirm.performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, asked.requestedPermissions);

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] denied = {-1, -1};
        activity.onRequestPermissionsResult(10000, location, denied);
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
        // denied once, not for good: asked again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(10000, location, denied);
        assertEquals(10000, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** The compass stops listening to the sensors when the main screen is gone. */
    @Test
    public void theCompassReleasesItsSensorWhenTheMainScreenCloses() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityController<XHMainActivity> controller = Robolectric.buildActivity(XHMainActivity.class).setup();
        idle();
        Field f = cn.dradavo.mapzone.view.CompassViewSmall.class.getDeclaredField("sensorListener");
        f.setAccessible(true);
        SensorEventListener listener = (SensorEventListener) f.get(controller.get().findViewById(R.id.compass_pointer));
        assertTrue(shadowOf(sensors).hasListener(listener));
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> controller.pause().stop().destroy()));
        assertFalse(shadowOf(sensors).hasListener(listener));
    }
}
