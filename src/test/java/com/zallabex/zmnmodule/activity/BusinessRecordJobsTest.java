package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.login.LoginState;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;
import com.zallabex.zmnmodule.utils.weight.FormSaveHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.config.CameraConfig;
import cn.dradavo.mapzone.StartTestSupport;
import standin.server.PatrolServer;

/** Business records: forms, saving, upload, timelines and the admin event list, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BusinessRecordJobsTest {
    private PatrolServer server;

    @Before
    public void logIn() throws Exception {
        logInAs("13800000001", "patrol123");
    }

    void logInAs(String phone, String password) throws Exception {
        for (Class<?> c : new Class<?>[]{AppSettings.class, BusinessDatabase.class, UserSession.class, LoginState.class,
                NetworkMonitor.class, AppExecutor.class, BusinessStructManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        if (server == null) {
            server = PatrolServer.start(0, Paths.get("stubs/standin/server/users.json"));
            server.setBusinessConfig("", new String(Files.readAllBytes(Paths.get("stubs/standin/server/business.json")), "UTF-8"));
        }
        HttpConstatnt.ROOT_IP_PORT = server.baseUrl();
        HttpConstatnt.ROOT_IP_PORT_ROOT = server.baseUrl();
        BusinessDatabase.getInstance().openForUser(phone);
        BusinessDatabase.getInstance().getContentDao().execSQL("DELETE FROM TABLE_BUSINESS_CONTENT");
        assertTrue(UserSession.getInstance().applyLoginInfo(StartTestSupport.loginPayload(phone, password)));
        AtomicReference<String> info = new AtomicReference<>();
        com.zallabex.zmnmodule.user.UserManager.getInstance().fetchUserInfo(Robolectric.buildActivity(Activity.class).setup().get(),
                (layerVersion, status, message) -> info.set(status));
        waitFor(() -> info.get() != null);
        assertEquals("success", info.get());
        AtomicBoolean configured = new AtomicBoolean();
        BusinessStructManager.getInstance().initOnline(result -> configured.set(result == null));
        waitFor(configured::get);
        LocationProvider.getInstance().setLongitude(116.391);
        LocationProvider.getInstance().setLatitude(39.907);
    }

    @After
    public void stopServer() {
        server.stop();
        CameraConfig.captureSource = null;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /** The main screen, with the location service bound as the host does. */
    private static XHMainActivity startMain() throws Exception {
        for (Class<?> c : new Class<?>[]{geo.map.core.engine.base.data.location.TrackLocator.class,
                gis.app.base.core.common.data.track.TrackRecorder.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // the host's part: binding the location service hands over its binder
        cn.dradavo.mapzone.service.LocationService service = Robolectric.setupService(cn.dradavo.mapzone.service.LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
                cn.dradavo.mapzone.service.LocationService.class), service.onBind(null));
        return Robolectric.buildActivity(XHMainActivity.class).setup().get();
    }

    /** Lays a view out on a phone-sized screen until it shows the text, then taps the clickable view holding it. */
    private static void tapText(View root, String text) throws Exception {
        waitFor(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return StartTestSupport.texts(root).contains(text);
        });
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On the main screen: the collect tab opens the add-record menu; the business's cell opens its form. */
    private XmFormActivity openAddForm(String name) throws Exception {
        XHMainActivity main = startMain();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        main.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
        waitFor(() -> shadowOf(app).getLatestPopupWindow() instanceof com.zallabex.zmnmodule.activity.popup.AddMenuPopup);
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        tapText(menu, name);
        assertFalse(StartTestSupport.texts(menu).contains("智能日志"));
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(XmFormActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(XmFormActivity.class, form).setup().get();
    }

    /** Fills the description, takes a picture and saves. */
    private void fillAndSave(XmFormActivity form, String description) throws Exception {
        ((EditText) form.getWindow().getDecorView().findViewWithTag("SJ_MIAOSHU")).setText(description);
        File picture = File.createTempFile("capture", ".jpg");
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        CameraConfig.captureSource = picture.getAbsolutePath();
        clickText(form, "拍照");
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, capture).setup().get();
        shadowOf(form).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        clickText(form, "保存");
    }

    static void clickText(Activity activity, String text) {
        List<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view " + text, found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
    public void addRecordThroughItsFormKeepsItWithGuidTimeAndPosition() throws Exception {
        XmFormActivity form = openAddForm("巡护事件");
        clickText(form, "保存");
        assertEquals("必填项 事件描述未填写，请先填写！", dialogMessage());
        assertTrue(BusinessDatabase.getInstance().getContentDao().query(null, null, null, null).isEmpty());

        fillAndSave(form, "发现倒木");
        assertTrue(form.isFinishing());
        List<BusinessContentBean> rows = BusinessDatabase.getInstance().getContentDao().query("bnusinessKey=?", new String[]{"SJ"}, null, null);
        assertEquals(1, rows.size());
        JSONObject json = new JSONObject(rows.get(0).getBnusinessJson());
        assertEquals(rows.get(0).getBnusinessUid(), json.getString("GUID"));
        assertEquals("发现倒木", json.getString("SJ_MIAOSHU"));
        assertEquals("116.391", json.getString("LONGITUDE"));
        assertEquals("39.907", json.getString("LATITUDE"));
        assertTrue(json.getString("COLLECTION_TIME").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        JSONArray adjuncts = new JSONArray(json.getString("ADJUNCT"));
        assertTrue(new File(adjuncts.getJSONObject(0).getString("sourcePath")).isFile());
        assertEquals(116.391, rows.get(0).getGpsX(), 1e-9);
        waitFor(() -> AppSettings.getInstance().getString("UPLOADINGDATA", "").isEmpty());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
    public void eventSketchedOnTheMapOpensItsFormAndIsKeptWithItsShape() throws Exception {
        // the launcher's part: the app's feature switches (assets/appconfig.properties)
        assertTrue(new cn.dradavo.mapzone.config.APPConfigReflection(org.robolectric.RuntimeEnvironment.getApplication()).reflectionConfig());
        try {
            XHMainActivity main = startMain();
            main.findViewById(R.id.create_feature_main_activity).performClick();
            android.view.ViewGroup toolbar = main.findViewById(R.id.ll_bottom_tool_buttons);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                cn.dradavo.mapzone.wiget.TextIconButton button = (cn.dradavo.mapzone.wiget.TextIconButton) toolbar.getChildAt(i);
                if (button.getBean().getIconId() == cn.dradavo.mapzone.R.drawable.ic_geometry_polyline) {
                    button.performClick();
                    break;
                }
            }
            assertEquals(View.VISIBLE, main.findViewById(R.id.xh_main_map_event_edit_ll).getVisibility());
            main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl map = main.findViewById(R.id.localOSMMapView);
            double[] from = tapMap(map, 300, 800);
            double[] to = tapMap(map, 700, 500);
            main.findViewById(R.id.xh_main_map_event_edit_finish_img).performClick();
            assertEquals(View.GONE, main.findViewById(R.id.xh_main_map_event_edit_ll).getVisibility());

            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            waitFor(() -> shadowOf(app).getLatestPopupWindow() instanceof com.zallabex.zmnmodule.activity.popup.AddMenuPopup);
            tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "巡护事件");
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(XmFormActivity.class.getName(), started.getComponent().getClassName());
            XmFormActivity form = Robolectric.buildActivity(XmFormActivity.class, started).setup().get();
            ((EditText) form.getWindow().getDecorView().findViewWithTag("SJ_MIAOSHU")).setText("林道塌方");
            clickText(form, "保存");

            BusinessContentBean record = onlyRecord("SJ");
            JSONObject json = new JSONObject(record.getBnusinessJson());
            assertEquals(record.getBnusinessUid(), json.getString("GUID"));
            assertTrue(json.getString("COLLECTION_TIME").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("116.391", json.getString("LONGITUDE"));
            assertEquals(String.format(java.util.Locale.US, "LINESTRING(%s %s, %s %s)", from[0], from[1], to[0], to[1]), json.getString("WKT"));
            waitFor(() -> onlyRecord("SJ").getUploadLoadStatus().equals("1_-2_-2_1")); // uploaded: no late write
        } finally {
            cn.dradavo.mapzone.config.APPConfiguration.MainPager.isShowCreateButton = false;
            cn.dradavo.mapzone.config.APPConfiguration.MainBottomEditingToolbar.isShowBufferArea = false;
        }
    }

    /** A tap on the map at a screen position; returns the map position under it. */
    private static double[] tapMap(main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl map, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return map.toMap(x, y);
    }

    private static BusinessContentBean onlyRecord(String key) {
        List<BusinessContentBean> rows = BusinessDatabase.getInstance().getContentDao().query("bnusinessKey=?", new String[]{key}, null, null);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
    public void savedRecordIsUploadedWithItsPictureOrStaysPendingUntilResent() throws Exception {
        fillAndSave(openAddForm("巡护事件"), "盗伐");
        waitFor(() -> onlyRecord("SJ").getUploadLoadStatus().equals("1_-2_-2_1"));
        String guid = onlyRecord("SJ").getBnusinessUid();
        List<standin.server.Req> attach = server.requests("/uploadAttach.do");
        assertEquals(1, attach.size());
        assertEquals(guid, attach.get(0).params.get("eventCode"));
        assertEquals(1, attach.get(0).files.size());
        assertTrue(attach.get(0).time <= server.requests("/dataTableOpt.do").get(0).time);
        assertTrue(server.records().get(0).contains(guid));
        assertEquals(1, new JSONArray(new JSONObject(onlyRecord("SJ").getBnusinessJson()).getString("ADJUNCT")).getJSONObject(0).getInt("updateStatus"));

        // server down: the next record stays pending
        BusinessDatabase.getInstance().getContentDao().execSQL("DELETE FROM TABLE_BUSINESS_CONTENT");
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        HttpConstatnt.ROOT_IP_PORT = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        fillAndSave(openAddForm("巡护事件"), "火情");
        waitFor(() -> AppSettings.getInstance().getString("UPLOADINGDATA", "").isEmpty());
        assertEquals("-1_-2_-2_1", onlyRecord("SJ").getUploadLoadStatus());

        // back up: the background job (started when the main screen goes to the background) sends it
        HttpConstatnt.ROOT_IP_PORT = server.baseUrl();
        Robolectric.buildService(com.zallabex.zmnmodule.service.MyJobService.class).create().startCommand(0, 1);
        waitFor(() -> onlyRecord("SJ").getUploadLoadStatus().equals("1_-2_-2_1"));
        assertEquals(2, server.records().size());
        assertTrue(server.records().get(1).contains(onlyRecord("SJ").getBnusinessUid()));
    }

    private static void saveRecord(String key, String date, String field, String text) {
        BusinessContentBean bean = new BusinessContentBean();
        bean.setBnusinessKey(key);
        bean.setBnusinessUid(java.util.UUID.randomUUID().toString());
        bean.setInsertDate(date);
        bean.setUploadLoadStatus("1_-2_-2_1");
        bean.setBnusinessJson("{\"GUID\":\"" + bean.getBnusinessUid() + "\",\"" + field + "\":\"" + text + "\"}");
        BusinessDatabase.getInstance().getContentDao().save(bean.getBnusinessUid(), bean);
    }

    private static void pullUp(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 600, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
    public void businessTimelineGroupsByDateNewestFirstAndLoadsMoreOnPullUp() throws Exception {
        XHMainActivity main = startMain();
        main.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapText(main.findViewById(R.id.realtabcontent), "巡护事件");
        assertEquals("未采集 巡护事件!", dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        for (int i = 1; i <= 12; i++) {
            saveRecord("SJ", String.format("2026-12-%02d 08:00:00", i), "SJ_MIAOSHU", "事件" + i);
        }
        tapText(main.findViewById(R.id.realtabcontent), "巡护事件");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimeLineActivity.class.getName(), started.getComponent().getClassName());
        TimeLineActivity timeline = Robolectric.buildActivity(TimeLineActivity.class, started).setup().get();
        android.widget.ExpandableListAdapter adapter = timeline.getExpandableListView().getExpandableListAdapter();
        assertEquals(10, adapter.getGroupCount());
        assertEquals("2026-12-12", adapter.getGroup(0));
        View child = adapter.getChildView(0, 0, true, null, timeline.getExpandableListView());
        assertEquals("事件12", ((TextView) child.findViewById(R.id.time_line_list_item_business_layout_content)).getText().toString());

        timeline.getExpandableListView().setSelection(timeline.getExpandableListView().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pullUp(timeline.findViewById(R.id.expandlist));
        waitFor(() -> adapter.getGroupCount() == 12);
        assertEquals("2026-12-01", adapter.getGroup(11));
    }

    @Test
    public void smartLogListsItsRecords() throws Exception {
        saveRecord("ZNRZ", "2026-12-10 09:30:00", "RZ_MIAOSHU", "开始巡护");
        saveRecord("ZNRZ", "2026-12-10 11:00:00", "RZ_MIAOSHU", "结束巡护");
        ZNRZActivity log = Robolectric.buildActivity(ZNRZActivity.class).setup().get();
        android.widget.ExpandableListView list = log.findViewById(R.id.admin_event_expandable_list_view);
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals(View.VISIBLE, log.findViewById(R.id.admin_event_line_rl).getVisibility());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View first = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("结束巡护", ((TextView) first.findViewById(R.id.time_line_list_item_business_layout_content)).getText().toString());
        assertEquals("11:00:00", ((TextView) first.findViewById(R.id.time_line_item_time)).getText().toString());
    }

    private static int listed(XHAdminEventListActivity screen) {
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.recycler_view_admin_disposal_event);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private standin.server.Req lastEventListRequest() {
        List<standin.server.Req> requests = server.requests("/getEventList.do");
        return requests.get(requests.size() - 1);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
    public void adminEventListTabsAndFiltersAskTheServerAndMineListsLocalRecords() throws Exception {
        logInAs("13800000002", "admin123");
        server.addOrg("110102", "西山林场");
        String today = com.zallabex.zmnmodule.log.date.DateUtils.getCurrentTime(6);
        server.addEvent(new java.util.HashMap<>(java.util.Map.of("guid", "e1", "lon", 116.1, "lat", 39.1, "collection_time", today, "handle_type", "0", "org_bh", "110101")));
        server.addEvent(new java.util.HashMap<>(java.util.Map.of("guid", "e2", "lon", 116.2, "lat", 39.2, "collection_time", today, "handle_type", "2", "org_bh", "110101")));
        server.addEvent(new java.util.HashMap<>(java.util.Map.of("guid", "e3", "lon", 116.3, "lat", 39.3, "collection_time", "2020-01-05 10:00:00", "handle_type", "2", "org_bh", "110101")));
        server.addEvent(new java.util.HashMap<>(java.util.Map.of("guid", "e4", "lon", 116.4, "lat", 39.4, "collection_time", "2020-01-10 10:00:00", "handle_type", "0", "org_bh", "110102")));
        saveRecord("SJ", today, "SJ_MIAOSHU", "我的事件");

        XHMainActivity main = startMain();
        main.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapText(main.findViewById(R.id.realtabcontent), "巡护事件"); // the info tab's business row
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(XHAdminEventListActivity.class.getName(), started.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<XHAdminEventListActivity> shown =
                Robolectric.buildActivity(XHAdminEventListActivity.class, started).setup();
        XHAdminEventListActivity screen = shown.get();
        waitFor(() -> listed(screen) == 2);
        assertEquals("10", lastEventListRequest().params.get("handle_type"));
        assertEquals("110101", lastEventListRequest().params.get("org_bh"));

        screen.findViewById(R.id.tv_admin_event_disposal).performClick();
        waitFor(() -> "2".equals(lastEventListRequest().params.get("handle_type")) && listed(screen) == 1);
        screen.findViewById(R.id.tv_admin_event_no_disposal).performClick();
        waitFor(() -> "0".equals(lastEventListRequest().params.get("handle_type")) && listed(screen) == 1);

        screen.findViewById(R.id.tv_admin_event_all).performClick();
        waitFor(() -> "10".equals(lastEventListRequest().params.get("handle_type")) && listed(screen) == 2);
        screen.findViewById(R.id.tv_admin_date_interval).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog range = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> edits = new java.util.ArrayList<>();
        collectEdits(range.getWindow().getDecorView(), edits);
        edits.get(0).setText("2020-01-01");
        edits.get(1).setText("2020-01-31");
        range.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "2020-01-01".equals(lastEventListRequest().params.get("start_date")) && listed(screen) == 1);
        assertEquals("2020-01-01~2020-01-31", ((TextView) screen.findViewById(R.id.tv_admin_date_interval)).getText().toString());

        screen.findViewById(R.id.tv_org_list_selector).performClick();
        waitFor(() -> !server.requests("/getOrgLevelList.do").isEmpty());
        android.widget.ListView orgs = (android.widget.ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        waitFor(() -> orgs.getAdapter() != null && orgs.getAdapter().getCount() == 2);
        int west = orgs.getAdapter().getItem(0).equals("西山林场") ? 0 : 1;
        orgs.performItemClick(null, west, west);
        waitFor(() -> "110102".equals(lastEventListRequest().params.get("org_bh")) && listed(screen) == 1);
        assertEquals("西山林场", ((TextView) screen.findViewById(R.id.tv_org_list_selector_name)).getText().toString());

        View mineTab = screen.findViewById(R.id.tv_admin_event_mine);
        assertTrue(mineTab.isShown());
        mineTab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ExpandableListView mine = screen.findViewById(R.id.admin_event_expandable_list_view);
        View child = mine.getExpandableListAdapter().getChildView(0, 0, true, null, mine);
        assertEquals("我的事件", ((TextView) child.findViewById(R.id.time_line_list_item_business_layout_content)).getText().toString());

        // back, then a new record is uploaded: the closed list is no longer told of it
        screen.onBackPressed();
        shown.pause().stop().destroy();
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            fillAndSave(openAddForm("巡护事件"), "盗伐");
            waitFor(() -> server.records().size() == 1 && AppSettings.getInstance().getString("UPLOADINGDATA", "").isEmpty());
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals("[]", crashes.toString());
    }

    private static void collectEdits(View view, List<EditText> edits) {
        if (view instanceof EditText) {
            edits.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectEdits(((android.view.ViewGroup) view).getChildAt(i), edits);
            }
        }
    }
}
