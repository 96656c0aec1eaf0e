package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network.RetrofitClient;
import com.zallabex.zmnmodule.network.download.FirmwareDownloader;
import com.zallabex.zmnmodule.patrolcards.BlueToothManage;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.TrackCardUsageModeManage;
import com.zallabex.zmnmodule.track.TrackJobsSupport;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.dradavo.mapzone.StartTestSupport;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.service.TrackService;
import geo.map.core.engine.base.data.location.TrackLocator;
import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackRecorder;
import standin.card.CardInRange;
import standin.card.PatrolCard;
import standin.server.PatrolServer;
import yangxixi.zxinglib.CaptureActivity;

/** The patrol card on the main screen (card mode), against the card and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CardPatrolJobsTest.DeviceTabHost.class, CardPatrolJobsTest.DeviceTabSpec.class})
public class CardPatrolJobsTest {
    @Implements(TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }

    private PatrolServer server;
    private PatrolCard card;

    @Before
    public void setUp() throws Exception {
        server = StartTestSupport.freshAppAndServer();
        for (Class<?> c : new Class<?>[]{TrackLocator.class, TrackRecorder.class}) {
            set(c, "instance", null);
        }
        set(PatrolCardsModel.class, "mPatrolCardsModel", null);
        set(BlueToothManage.class, "mBlueToothManage", null);
        set(BlueToothStateManage.class, "mBlueToothStateManage", null);
        set(BlueToothStateManage.class, "mBlueToothStateManageTeam", null);
        set(TrackCardUsageModeManage.class, "trackCardUsageModeManage", null);
        set(RetrofitClient.class, "apiManage", null);
        set(RetrofitClient.class, "baseUrl", server.baseUrl() + "/");
        FirmwareDownloader.BASE_URL = server.baseUrl() + "/";
        BusinessDatabase.getInstance().openForUser(StartTestSupport.PHONE);
        XhUser user = new XhUser();
        user.setUser_phone_num(StartTestSupport.PHONE);
        user.setUser_id("1001");
        UserSession.getInstance().setUser(user);
        TrackJobsSupport.logInAgain(); // the session the login leaves: a token, the server reached
        AppSettings.getInstance().putString("user_phone_num", StartTestSupport.PHONE);
        XhAppConfiguration.FunctionParameter.trackDemandTimeSecond = 0; // server setting: shorter tracks are dropped
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(null));
        // card mode, and the card bound earlier (as the bind screens leave it)
        AppSettings.getInstance().putInt("track_setting_pattern", 1);
        card = new PatrolCard("C4:DE:E2:10:20:30", "WT_102030");
        CardInRange.put(card);
        BlueToothStateManage.getBlueToothStateManage().setBlueToothMac(RuntimeEnvironment.getApplication(),
                card.getAddress(), "C4DEE2102030");
    }

    @After
    public void tearDown() {
        XhAppConfiguration.FunctionParameter.trackDemandTimeSecond = 60;
        server.stop();
    }

    @Test
    public void boundCardConnectsAndItsAnswersShowOnTheMainScreen() throws Exception {
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        waitFor(() -> "已连接".equals(text(activity, R.id.tv_patrol_card_state)));
        assertEquals("蓝牙连接成功", text(activity, R.id.bt_blueth_connect));
        openCardPanel(activity);

        activity.findViewById(R.id.electric_quantity).performClick();
        waitFor(() -> "85%".equals(text(activity, R.id.electric_quantity)));
        activity.findViewById(R.id.get_residual_space).performClick();
        waitFor(() -> "100%".equals(text(activity, R.id.process_hint)));
        activity.findViewById(R.id.get_location_frequency).performClick();
        waitFor(() -> "定位频率5秒".equals(text(activity, R.id.patrol_cards_info)));

        PatrolCardsModel.getInstance().setQueryState(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        PatrolCardsModel.getInstance().setQueryState(false);
        idle();
        assertTrue(card.getRecordCount() > 0);
        activity.findViewById(R.id.delete_all_location).performClick();
        waitFor(() -> "删除所有巡护记录成功".equals(text(activity, R.id.patrol_cards_info)));
        assertEquals(0, card.getRecordCount());
    }

    @Test
    public void cardPatrolStartStartsTheCardAndKeepsItsTrackId() throws Exception {
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        waitFor(() -> "已连接".equals(text(activity, R.id.tv_patrol_card_state)));
        assertEquals(0, card.getRecordCount());

        activity.findViewById(R.id.xh_map_start_track_img).performClick();
        waitFor(() -> !BlueToothStateManage.getBlueToothStateManage().getTrackId(activity).isEmpty());
        String trackId = BlueToothStateManage.getBlueToothStateManage().getTrackId(activity);
        assertTrue(trackId, trackId.matches("[0-9a-fA-F]{10}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idle();
        assertTrue(card.getRecordCount() > 0); // the card is patrolling: it stores a record every few seconds
    }

    @Test
    public void cardPatrolStopSyncsTheCardsRecordsIntoThePhonesTrack() throws Exception {
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        waitFor(() -> "已连接".equals(text(activity, R.id.tv_patrol_card_state)));
        openCardPanel(activity);
        startCardPatrol(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        int records = card.getRecordCount();
        assertTrue("records " + records, records > 3);
        assertEquals("85%", text(activity, R.id.electric_quantity)); // the card's battery, from its live records
        assertEquals(records, activity.getMapControl().getGeoMap().getTrackLayer().getTrackData().getPoints().size());

        activity.findViewById(R.id.main_map_stop_track_btn_rl).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppStatus.getInstance().getTrackStatus() == 3);
        Thread.sleep(1100); // the synced track is a second old when it is closed
        Track track = TrackRecorder.getInstance().track;
        assertEquals(records, TrackRecorder.getInstance().trackStore.getPoints(track.getCreateTime()).size());
        assertFalse(TrackRecorder.getInstance().trackStore.queryTrack(null, track.getCreateTime()).getEndTime().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xh_map_start_track_img).getVisibility());
        assertEquals(TrackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> server.tracks().size() == 1); // uploaded: the server holds the card's points
        assertEquals(records, server.tracks().get(0).points.size());
    }

    @Test
    public void aFailedSyncOffersRetryOrForceEnd() throws Exception {
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        waitFor(() -> "已连接".equals(text(activity, R.id.tv_patrol_card_state)));
        startCardPatrol(activity);
        String createTime = TrackRecorder.getInstance().track.getCreateTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        card.setLink(null); // the card stops answering

        activity.findViewById(R.id.main_map_stop_track_btn_rl).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("重新同步", ((TextView) dialog.findViewById(R.id.dialog_sure)).getText().toString());
        assertEquals("强制结束", ((TextView) dialog.findViewById(R.id.dialog_cancel)).getText().toString());

        dialog.findViewById(R.id.dialog_cancel).performClick();
        idle();
        assertEquals(3, AppStatus.getInstance().getTrackStatus());
        assertEquals("", BlueToothStateManage.getBlueToothStateManage().getTrackId(activity));
        assertFalse(AppSettings.getInstance().getBoolean("TRACKISOPEN", true));
        assertFalse(TrackRecorder.getInstance().trackStore.queryTrack(null, createTime).getEndTime().isEmpty());
    }

    @Test
    public void meTabSwitchesPatrolModeAndRefusesWhileAPatrolIsOpen() throws Exception {
        AppSettings.getInstance().putInt("track_setting_pattern", 0);
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get();
        idle();
        activity.tabHost.getTabWidget().getChildTabViewAt(3).performClick();
        idle();
        assertEquals("手机巡护", text(activity, R.id.xh_pattern_text));
        assertEquals(View.GONE, activity.findViewById(R.id.xh_my_card).getVisibility());

        choosePattern(activity, "巡护卡巡护");
        assertEquals("巡护卡巡护", text(activity, R.id.xh_pattern_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xh_my_card).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xh_team_card).getVisibility());
        assertEquals(1, AppStatus.getInstance().getPatrolMode());
        choosePattern(activity, "手机巡护");
        assertEquals(View.GONE, activity.findViewById(R.id.xh_team_card).getVisibility());
        assertEquals(0, AppStatus.getInstance().getPatrolMode());

        activity.tabHost.getTabWidget().getChildTabViewAt(0).performClick();
        activity.findViewById(R.id.xh_map_start_track_img).performClick(); // a phone patrol opens
        idle();
        activity.tabHost.getTabWidget().getChildTabViewAt(3).performClick();
        idle();
        activity.findViewById(R.id.xh_pattern_setting_layout).performClick();
        idle();
        assertTrue(StartTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("检测到有未结束的巡护，不能进行巡护模式切换!"));
        assertEquals(0, AppStatus.getInstance().getPatrolMode());
    }

    @Test
    public void olderCardFirmwareIsUpgradedFromServerImage() throws Exception {
        byte[] image = new byte[10000];
        byte[] tag = "WT firmware V1.0.7 build".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(tag, 0, image, 100, tag.length);
        server.setFirmware("V1.0.7", "WT_V1.0.7.bin", image);
        new java.io.File(AppSettings.getInstance().getDataDir()).mkdirs(); // as the launcher does at startup
        BlueToothStateManage.getBlueToothStateManage().setBlueToothMac(RuntimeEnvironment.getApplication(), "", "");
        XHMainActivity activity = Robolectric.buildActivity(XHMainActivity.class).setup().get(); // reads the version file
        waitFor(() -> "V1.0.7".equals(BlueToothStateManage.getBlueToothStateManage().getNewVersion()));
        assertEquals("未连接", text(activity, R.id.tv_patrol_card_state));
        View scan = activity.findViewById(R.id.ll_blueth_connect_code);
        assertTrue(scan.isShown());
        scan.performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, 200, new Intent().putExtra("codedContent", "c4dee2102030"));
        waitFor(() -> "已连接".equals(text(activity, R.id.tv_patrol_card_state))
                && "85%".equals(text(activity, R.id.electric_quantity))); // the card's information is read
        assertEquals("C4:DE:E2:10:20:30", BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(activity));

        View start = activity.findViewById(R.id.xh_map_start_track_img);
        assertTrue(start.isShown());
        start.performClick();
        idle();
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(StartTestSupport.texts(prompt).contains("有新的巡护卡固件版本，请尽快进行升级"));
        prompt.findViewById(R.id.dialog_sure).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtaProcessActivity.class.getName(), started.getComponent().getClassName());
        OtaProcessActivity ota = Robolectric.buildActivity(OtaProcessActivity.class, started).setup().get();
        // image downloaded and sent; the card restarts with it and the app reads its information on reconnecting
        waitFor(() -> "升级成功!".equals(((TextView) ota.findViewById(R.id.upgrade_state)).getText().toString()));
        assertEquals("V1.0.7", BlueToothStateManage.getBlueToothStateManage().getPatrolCardsBean().getVER());
    }

    private static void choosePattern(XHMainActivity activity, String pattern) {
        activity.findViewById(R.id.xh_pattern_setting_layout).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (pattern.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** Taps start; the card starts patrolling and the track service runs (the host's part). */
    private void startCardPatrol(XHMainActivity activity) throws Exception {
        activity.findViewById(R.id.xh_map_start_track_img).performClick();
        waitFor(() -> !BlueToothStateManage.getBlueToothStateManage().getTrackId(activity).isEmpty());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1);
        waitFor(() -> TrackRecorder.getInstance().track != null);
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the card state: the card's panel (battery, storage, frequency) opens. */
    private static void openCardPanel(XHMainActivity activity) {
        View state = activity.findViewById(R.id.iv_bluetooth_connect_state);
        assertTrue(state.isShown());
        state.performClick();
        idle();
        assertTrue(activity.findViewById(R.id.electric_quantity).isShown());
    }

    private static String text(XHMainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
