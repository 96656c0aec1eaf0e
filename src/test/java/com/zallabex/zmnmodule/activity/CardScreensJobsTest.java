package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.callback.LoginCallback;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.login2.LoginHelper;
import com.zallabex.zmnmodule.network.RetrofitClient;
import com.zallabex.zmnmodule.network.download.FirmwareDownloader;
import com.zallabex.zmnmodule.network.model.TeamPersonnel;
import com.zallabex.zmnmodule.patrolcards.BlueToothManage;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.TrackCardUsageModeManage;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import standin.card.CardInRange;
import standin.card.PatrolCard;
import standin.server.PatrolServer;

/** Team cards, card work type and firmware upgrade, against the card and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensJobsTest {
    private static final String LEADER = "13800000001";
    private static final String MEMBER = "13800000002";
    private PatrolServer server;
    private PatrolCard card;

    @Before
    public void setUp() throws Exception {
        reset(AppSettings.class, "instance");
        reset(UserSession.class, "instance");
        reset(PatrolCardsModel.class, "mPatrolCardsModel");
        reset(BlueToothManage.class, "mBlueToothManage");
        reset(BlueToothStateManage.class, "mBlueToothStateManage");
        reset(BlueToothStateManage.class, "mBlueToothStateManageTeam");
        reset(TrackCardUsageModeManage.class, "trackCardUsageModeManage");
        reset(RetrofitClient.class, "apiManage");
        LoginSet.userLogin = new LoginCAS();
        new java.io.File(AppSettings.getInstance().getDataDir()).mkdirs(); // as the launcher does at startup
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        server = PatrolServer.start(0, Paths.get("stubs/standin/server/users.json"));
        HttpConstatnt.ROOT_IP_PORT = server.baseUrl();
        HttpConstatnt.ROOT_IP_PORT_ROOT = server.baseUrl();
        HttpConstatnt.baseUrl = "http://localhost:" + server.port();
        set(RetrofitClient.class, "baseUrl", server.baseUrl() + "/");
        set(FirmwareDownloader.class, "BASE_URL", server.baseUrl() + "/");
        card = new PatrolCard("C4:DE:E2:10:20:30", "WT_102030");
        CardInRange.put(card);
        login(LEADER, "patrol123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void teamListShowsServerMembersAndDeleteRemovesOne() throws Exception {
        bindOnServer(MEMBER, "C4DEE2102030");
        TeamTrackCardActivity activity = Robolectric.buildActivity(TeamTrackCardActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        View row = list.getChildAt(0);
        assertEquals("李管理", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        assertEquals(MEMBER, ((TextView) row.findViewById(R.id.phone_number)).getText().toString());

        row.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(server.members().isEmpty());
    }

    @Test
    public void typingCardAndPhoneBindsAndOpensSyncScreen() throws Exception {
        bindTypedCard("C4DEE2102030");
    }

    @Test
    public void typingTheCardNumberWithItsSnPrefixBindsTheCard() throws Exception {
        bindTypedCard("SNC4DEE2102030");
    }

    /** Types a card number and the member's phone on the team's cards screen, binds them and opens the sync screen. */
    private void bindTypedCard(String number) throws Exception {
        TeamTrackCardActivity activity = Robolectric.buildActivity(TeamTrackCardActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.add_card_btn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("yangxixi.zxinglib.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, 201, null); // manual entry

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_mac)).setText(number);
        ((EditText) dialog.findViewById(R.id.edit_phone)).setText(MEMBER);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity(); // the scanner's start may still be queued
            if (started != null && started.getComponent().getClassName().equals(TrackSyncActivity.class.getName())) {
                next.set(started);
            }
            return next.get() != null;
        });
        assertEquals(TrackSyncActivity.class.getName(), next.get().getComponent().getClassName());
        assertEquals(MEMBER, next.get().getStringExtra("phoneNum"));
        Map<String, Object> bound = server.members().get(0);
        assertEquals(MEMBER, bound.get("phone"));
        assertEquals(number, bound.get("deviceId"));
    }

    @Test
    public void syncReadsCardUploadsRecordsAndClearsCard() throws Exception {
        TrackSyncActivity activity = openSyncScreen();
        patrol(610); // on foot (work type 0) the card stores one record every 6 s
        int records = card.getRecordCount();
        assertTrue("records " + records, records >= 100);

        activity.findViewById(R.id.sync_track_btn).performClick();
        TextView state = activity.findViewById(R.id.state_tv);
        waitFor(() -> state.getText().toString().startsWith("已上传"));
        assertEquals(1, server.requests("/device/uploadTrackPoints").size());
        String file = new String(server.requests("/device/uploadTrackPoints").get(0).file().bytes, StandardCharsets.UTF_8);
        assertTrue(file, file.contains("\"deviceUserId\":\"1002\""));
        assertEquals(records, file.split("\\],\\[").length);
        waitFor(() -> card.getRecordCount() == 0);
    }

    @Test
    public void fewerThanHundredRecordsShowNoData() throws Exception {
        TrackSyncActivity activity = openSyncScreen();
        patrol(30);

        activity.findViewById(R.id.sync_track_btn).performClick();
        TextView state = activity.findViewById(R.id.state_tv);
        waitFor(() -> "巡护卡中没有数据".equals(state.getText().toString()));
        assertTrue(server.requests("/device/uploadTrackPoints").isEmpty());
    }

    @Test
    public void workTypeShowsServerValueAndSwitchIsSaved() throws Exception {
        server.setWorkType(LEADER, 1);
        TrackCardSettingActivity activity = Robolectric.buildActivity(TrackCardSettingActivity.class).setup().get();
        TextView interval = activity.findViewById(R.id.interval_time);
        waitFor(() -> "3".equals(interval.getText().toString()));

        TextView walk = activity.findViewById(R.id.walk_tv);
        assertTrue(walk.isShown() && activity.findViewById(R.id.motor_tv).isShown());
        assertEquals("步行模式 小车模式", walk.getText() + " " + ((TextView) activity.findViewById(R.id.motor_tv)).getText());
        walk.performClick();
        waitFor(() -> "6".equals(interval.getText().toString()));
        assertEquals(0, server.workType(LEADER));
    }

    // ------------------------------------------------------------------ helpers

    /** The team screen's sync screen for the member's card, as the team list opens it. */
    private TrackSyncActivity openSyncScreen() throws Exception {
        TrackCardUsageModeManage.getInstance().setTrackCardUsageMode(2);
        BlueToothManage.getInstance().codeConnectionBlueTooth(RuntimeEnvironment.getApplication(), card.getAddress(), "C4DEE2102030");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackSyncActivity.class)
                .putExtra("toUpperCase", "C4DEE2102030").putExtra("phoneNum", MEMBER)
                .putExtra("team_personnel_info", new TeamPersonnel("1002", "李管理", MEMBER, "东山林场", ""));
        TrackSyncActivity activity = Robolectric.buildActivity(TrackSyncActivity.class, intent).setup().get();
        TextView link = activity.findViewById(R.id.link_mac_state);
        waitFor(() -> "连接成功".equals(link.getText().toString()));
        return activity;
    }

    private void connectCard() throws Exception {
        BlueToothManage.getInstance().codeConnectionBlueTooth(RuntimeEnvironment.getApplication(), card.getAddress(), "C4DEE2102030");
        waitFor(() -> BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState());
    }

    /** The card patrols for the given seconds (as a card patrol started from the main screen). */
    private void patrol(int seconds) {
        PatrolCardsModel.getInstance().setQueryState(true);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        PatrolCardsModel.getInstance().setQueryState(false);
        idle();
    }

    private void bindOnServer(String phone, String cardNumber) throws Exception {
        okhttp3.MediaType form = okhttp3.MediaType.parse("multipart/form-data");
        java.util.Map<String, okhttp3.RequestBody> map = new java.util.HashMap<>();
        map.put("token", okhttp3.RequestBody.create(form, UserSession.getInstance().getToken()));
        map.put("deviceUserTel", okhttp3.RequestBody.create(form, phone));
        map.put("deviceId", okhttp3.RequestBody.create(form, cardNumber));
        RetrofitClient.getApiManage().bindUserByTel(map).toBlocking().first();
    }

    private static void login(String phone, String password) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        LoginHelper.login(phone, password, new LoginCallback<String>() {
            @Override
            protected void onResult(boolean success, String message) {
                answer.set(success ? message : "");
            }
        });
        waitFor(() -> answer.get() != null);
        UserSession.getInstance().getUser().setUser_phone_num(phone);
        assertTrue(UserSession.getInstance().applyLoginInfo(answer.get()));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper (network answers and card replies are posted there) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reset(Class<?> c, String field) throws Exception {
        set(c, field, null);
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
