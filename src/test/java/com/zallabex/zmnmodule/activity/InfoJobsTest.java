package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.helper.config.AppConfig;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.service.NoticeLoopManager;
import com.zallabex.zmnmodule.user.UserManager;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.utils.net.GetTeammateTask;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import cn.dradavo.mapzone.StartTestSupport;
import cn.dradavo.mapzone.service.LocationService;
import geo.map.core.engine.base.data.location.TrackLocator;
import gis.app.base.core.common.data.track.TrackRecorder;
import main.cn.forestar.mapzone.map_controls.gis.layer.overlay.MarkersOverlayLayer;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import standin.server.PatrolServer;

/** Notices, address book, teammates, SOS, training and leave pages of the main screen against the server stand-in (session seeded as login does). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XHMainActivityTest.DeviceTabHost.class, XHMainActivityTest.DeviceTabSpec.class})
public class InfoJobsTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "patrol123";
    private PatrolServer server;
    private Activity activity;

    @Before
    public void logIn() throws Exception {
        server = StartTestSupport.freshAppAndServer();
        for (Class<?> c : new Class<?>[]{TrackLocator.class, TrackRecorder.class, GetTeammateTask.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field lastPoll = NoticeLoopManager.class.getDeclaredField("lastRequestTime");
        lastPoll.setAccessible(true);
        lastPoll.set(null, 0L);
        BusinessDatabase.getInstance().openForUser(PHONE);
        String payload = StartTestSupport.loginPayload(PHONE, PASSWORD);
        UserSession.getInstance().getUser().setUser_phone_num(PHONE);
        UserSession.getInstance().getUser().setUser_password(PASSWORD);
        assertTrue(UserSession.getInstance().applyLoginInfo(payload));
        BusinessDatabase.getInstance().getUserDao().saveUser(PHONE, PASSWORD);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final AtomicReference<String> status = new AtomicReference<>();
        UserManager.getInstance().fetchUserInfo(activity, (layerVersion, result, message) -> status.set(result));
        waitFor(() -> status.get() != null);
        assertEquals(UserManager.SUCCESS_STATUS, status.get());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.call());
    }

    /** The info tab of the main screen, with the notice and training entries in the business configuration. */
    private XHMainActivity infoTab() throws Exception {
        server.setBusinessConfig("", "[{\"key\":\"通知公告\",\"name\":\"通知公告\"},{\"key\":\"培训知识\",\"name\":\"培训知识\"}]");
        final AtomicBoolean loaded = new AtomicBoolean();
        BusinessStructManager.getInstance().initOnline(error -> loaded.set(true));
        waitFor(loaded::get);
        XHMainActivity main = mainScreen();
        main.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return main;
    }

    /** Taps the info tab's row that shows the text. */
    private static void tapRow(XHMainActivity main, String text) {
        RecyclerView rows = main.getSupportFragmentManager().findFragmentByTag("信息").getView().findViewById(R.id.recy_func_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (StartTestSupport.texts(rows.getChildAt(i)).contains(text)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + StartTestSupport.texts(rows));
    }

    @Test
    public void noticePollStoresNoticesListedByDateAndStatus9Relogins() throws Exception {
        XHMainActivity main = infoTab();
        server.addNotice(PHONE, "明日林区防火检查", "站长", 1);
        // a location fix polls the notices (at most once per interval)
        locationFix(main);
        waitFor(() -> !BusinessDatabase.getInstance().getNoticeDao().getAllNotices().isEmpty());
        List<XhNotice> stored = BusinessDatabase.getInstance().getNoticeDao().getAllNotices();
        assertEquals("明日林区防火检查", stored.get(0).getMsg_content());

        // the info tab's notice row fetches once more, then opens the list of stored notices by date
        tapRow(main, "通知公告");
        Intent started = StartTestSupport.awaitStarted(main);
        assertEquals(NoticeListActivity.class.getName(), started.getComponent().getClassName());
        NoticeListActivity list = Robolectric.buildActivity(NoticeListActivity.class, started).setup().get();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        View group = adapter.getGroupView(0, true, null, list.getExpandableListView());
        assertEquals(stored.get(0).getMsg_time().split(" ")[0],
                ((TextView) group.findViewById(R.id.one_status_name)).getText().toString());
        View child = adapter.getChildView(0, 0, true, null, list.getExpandableListView());
        assertEquals("明日林区防火检查",
                ((TextView) child.findViewById(R.id.time_line_list_item_business_layout_content)).getText().toString());

        // an expired token: the poll answers status 9 and the app signs in again in the background
        String oldToken = UserSession.getInstance().getToken();
        server.revokeTokens();
        int logins = server.requests("/sthly-v1/userLogin").size();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(
                XhAppConfiguration.FunctionParameter.messageSchedulerDownloadIntervalSecond + 1));
        locationFix(main);
        waitFor(() -> server.requests("/sthly-v1/userLogin").size() > logins
                && !oldToken.equals(UserSession.getInstance().getToken()));
        assertEquals(server.tokenOf(PHONE), UserSession.getInstance().getToken());
    }

    private static void locationFix(XHMainActivity main) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.391);
        fix.setLatitude(39.907);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowName(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tv_address_name)).getText().toString();
    }

    @Test
    public void addressBookPagesSwitchesOrganisationAndShowsEmptyViewOffline() throws Exception {
        for (int i = 1; i <= 13; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("name", "护林员" + i);
            row.put("phone", "1390000" + String.format("%04d", i));
            row.put("department", "东山管护站");
            row.put("position", "护林员");
            server.addAddressEntry("110101", row);
        }
        server.addOrg("120101", "西山林场");
        Map<String, Object> west = new HashMap<>();
        west.put("name", "王西山");
        west.put("phone", "13911110000");
        server.addAddressEntry("120101", west);

        XHMainActivity main = mainScreen();
        assertTrue(main.findViewById(R.id.xh_address).isShown());
        main.findViewById(R.id.xh_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
        RecyclerView list = root.findViewById(R.id.recycler_view_address);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12);
        assertEquals("东山林场", ((TextView) root.findViewById(R.id.tv_org_list_selector)).getText().toString());
        assertEquals("张巡护", rowName(list, 0));

        // pull up: the next page (2 users + 13 entries = 15 rows), then the end
        pullUp(list);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertEquals("护林员13", rowName(list, 14));
        pullUp(list);
        waitFor(() -> "数据已全部加载完！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(15, list.getAdapter().getItemCount());

        // pick the other organisation from the popup
        root.findViewById(R.id.tv_org_list_selector).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView orgs = (android.widget.ListView) popup.getContentView();
        waitFor(() -> orgs.getAdapter() != null && orgs.getAdapter().getCount() == 2);
        int west2 = "西山林场".equals(orgs.getAdapter().getItem(0)) ? 0 : 1;
        shadowOf(orgs).performItemClick(west2);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("王西山", rowName(list, 0));
        assertEquals("西山林场", ((TextView) root.findViewById(R.id.tv_org_list_selector)).getText().toString());
        assertEquals("120101_西山林场", AppSettings.getInstance().getString("address_org_list_select_item"));
        // a tap on the person asks for the call permission first, and once granted calls the number
        View person = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(person.isShown());
        person.performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        person.performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13911110000", call.getAction() + " " + call.getDataString());

        // no network and nothing loaded: the empty view
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.xh_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View offline = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.view_empty_list_layout).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.fg_refresh_Layout).getVisibility());
    }

    /** Scrolls to the end of the list and drags it up (the pull-up gesture). */
    private static void pullUp(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View layout = (View) list.getParent();
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 250, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The device's SMS service (the phone's ISms host): answers subscription 1, so SmsManager.divideMessage runs. */
    private static void smsServiceOnSubscription1() throws Exception {
        Class<?> iSms = Class.forName("com.android.internal.telephony.ISms");
        Object proxy = java.lang.reflect.Proxy.newProxyInstance(iSms.getClassLoader(), new Class<?>[]{iSms}, (p, m, args) -> {
            if (m.getName().equals("getPreferredSmsSubscription")) return 1;
            Class<?> t = m.getReturnType();
            if (m.getName().equals("asBinder")) return new android.os.Binder();
            if (t == boolean.class) return false;
            if (t == int.class) return 0;
            if (t == long.class) return 0L;
            return null;
        });
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms",
                (Class<? extends android.os.IInterface>) iSms, (android.os.IInterface) proxy);
    }

    @Test
    public void sosOffersCallAndSmsToTheUsersNumbers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        smsServiceOnSubscription1();
        LocationProvider.getInstance().setLongitude(116.391);
        LocationProvider.getInstance().setLatitude(39.907);

        XHMainActivity main = mainScreen();
        main.findViewById(R.id.xh_main_page_sos_btn).performClick();
        assertEquals("(将拨打电话:13800000008)", ((TextView) dialogView(R.id.xh_main_page_sos_type_phone_number)).getText().toString());
        assertEquals("(将发送短信到:13800000009)", ((TextView) dialogView(R.id.xh_main_page_sos_type_message_number)).getText().toString());
        ((CheckBox) dialogView(R.id.xh_main_page_sos_type_phone)).setChecked(true);
        ((CheckBox) dialogView(R.id.xh_main_page_sos_type_message)).setChecked(true);
        dialogView(R.id.dialog_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000008", call.getDataString());
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000009", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().contains("张巡护") && sms.getText().contains("(39.907,116.391)，申请时间："));
        // an SMS number that is no mobile number sends nothing and says so
        UserSession.getInstance().getUser().setSos_sms_phone("01012345678");
        main.findViewById(R.id.xh_main_page_sos_btn).performClick();
        ((CheckBox) dialogView(R.id.xh_main_page_sos_type_message)).setChecked(true);
        assertTrue(dialogView(R.id.dialog_sure).isShown());
        dialogView(R.id.dialog_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("呼叫失败，未配置求救电话，请联系管理员", ShadowToast.getTextOfLatestToast());
        assertEquals(sms, shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());

        // without a SIM: SMS is unavailable and a call to a mobile number asks to check the SIM
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        main.findViewById(R.id.xh_main_page_sos_btn).performClick();
        assertEquals("无SIM卡，不可用", ((TextView) dialogView(R.id.xh_main_page_sos_type_message_number)).getText().toString());
        assertFalse(dialogView(R.id.xh_main_page_sos_type_message).isEnabled());
        ((CheckBox) dialogView(R.id.xh_main_page_sos_type_phone)).setChecked(true);
        dialogView(R.id.dialog_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("呼叫失败，检查手机SIM卡后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // a user with a call number and no SMS number can still call
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        UserSession.getInstance().getUser().setSos_sms_phone("");
        main.findViewById(R.id.xh_main_page_sos_btn).performClick();
        assertEquals("(将拨打电话:13800000008)", ((TextView) dialogView(R.id.xh_main_page_sos_type_phone_number)).getText().toString());
        ((CheckBox) dialogView(R.id.xh_main_page_sos_type_phone)).setChecked(true);
        dialogView(R.id.dialog_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:13800000008", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void trainingAndLeaveRowsOpenTheirServerPages() throws Exception {
        HttpConstatnt.PXZS_ROOT_IP_PORT = server.baseUrl();
        HttpConstatnt.QJGL_SERVICE = "/sthlyxxgl/qjgl_index.do";
        boolean leaveShown = AppConfig.showLeaveManagement;
        AppConfig.showLeaveManagement = true;
        try {
            XHMainActivity main = infoTab();
            tapRow(main, "培训知识");
            Intent training = StartTestSupport.awaitStarted(main);
            PXZSActivity page = Robolectric.buildActivity(PXZSActivity.class, training).setup().get();
            assertEquals(server.baseUrl() + HttpConstatnt.PXZS_SERVICE,
                    shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals("培训知识", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

            tapRow(main, "请假管理");
            Intent leave = StartTestSupport.awaitStarted(main);
            QingJiaGLActivity leavePage = Robolectric.buildActivity(QingJiaGLActivity.class, leave).setup().get();
            assertEquals(server.baseUrl() + "/sthlyxxgl/qjgl_index.do",
                    shadowOf((WebView) leavePage.findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals("请假管理", ((TextView) leavePage.findViewById(R.id.tv_title)).getText().toString());
        } finally {
            AppConfig.showLeaveManagement = leaveShown;
        }
    }

    /** The main screen as the login leaves it (location granted, the location service bound). */
    private XHMainActivity mainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(null));
        XHMainActivity main = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return main;
    }

    @Test
    public void nearbyTeammatesShowAsMarkersAndTapOpensTheirDetails() throws Exception {
        server.setPosition("13800000002", 116.392, 39.904);
        LocationProvider.getInstance().setLongitude(116.391);
        LocationProvider.getInstance().setLatitude(39.907);
        XHMainActivity main = mainScreen();
        MapControl map = (MapControl) main.findViewById(cn.dradavo.mapzone.R.id.localOSMMapView);

        // the quick layer popup's "my teammates" switch
        main.findViewById(R.id.kuaijietuceng).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup layers = main.layerQuickPopup.getContentView();
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (layers.getChildAt(i) instanceof CheckBox && "我的队友".contentEquals(((CheckBox) layers.getChildAt(i)).getText())) {
                layers.getChildAt(i).performClick();
            }
        }
        main.layerQuickPopup.dismiss();
        assertTrue(AppSettings.getInstance().getBoolean("IS_VISIBLE_MY_TEAMMATE", false));
        waitFor(() -> map.getGeoMap().getMarkersOverlayLayer() != null
                && !map.getGeoMap().getMarkersOverlayLayer().mMarkers.isEmpty());
        MarkersOverlayLayer.Marker mate = map.getGeoMap().getMarkersOverlayLayer().mMarkers.get(0);
        assertEquals("李管理", mate.name);
        assertEquals("13800000002", mate.id);

        map.centerAt(mate.x, mate.y);
        float[] at = map.toScreen(mate.x, mate.y);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0], at[1], 0));
        View popup = main.findViewById(R.id.map_team_info_ll);
        waitFor(() -> popup.getVisibility() == View.VISIBLE && main.findViewById(R.id.teammate_name) != null);
        assertEquals("李管理", ((TextView) main.findViewById(R.id.teammate_name)).getText().toString());
        assertEquals("13800000002", ((TextView) main.findViewById(R.id.teammate_phone)).getText().toString());
        main.findViewById(R.id.team_info_title_close).performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }
}
