package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import com.zallabex.zmnmodule.activity.fragment.AddressListFragment;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.log.NoticeManager;
import com.zallabex.zmnmodule.log.SosHelper;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.login.LoginState;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.refresh.PullRefreshEvents;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.service.NoticeLoopManager;
import com.zallabex.zmnmodule.user.UserManager;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.PatrolServer;

/** Notices, address book, SOS, training and leave pages against the server stand-in (session seeded as login does). */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "patrol123";
    private PatrolServer server;
    private Activity activity;

    @Before
    public void logIn() throws Exception {
        for (Class<?> c : new Class<?>[]{AppSettings.class, BusinessDatabase.class, UserSession.class, LoginState.class,
                NetworkMonitor.class, AppExecutor.class, UserManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = PatrolServer.start(0, Paths.get("stubs/standin/server/users.json"));
        HttpConstatnt.ROOT_IP_PORT = server.baseUrl();
        HttpConstatnt.ROOT_IP_PORT_ROOT = server.baseUrl();
        HttpConstatnt.baseUrl = "http://localhost:" + server.port();
        BusinessDatabase.getInstance().openForUser(PHONE);
        final AtomicReference<String> payload = new AtomicReference<>();
        AppExecutor.getInstance().getApi().userLogin(PHONE, PASSWORD, new ResponseCallback() {
            @Override
            public void onSuccess(String code, String data) {
                payload.set(data);
            }
        });
        waitFor(() -> payload.get() != null);
        UserSession.getInstance().getUser().setUser_phone_num(PHONE);
        UserSession.getInstance().getUser().setUser_password(PASSWORD);
        assertTrue(UserSession.getInstance().applyLoginInfo(payload.get()));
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
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.call());
    }

    @Test
    public void noticePollStoresNoticesListedByDateAndStatus9Relogins() throws Exception {
        server.addNotice(PHONE, "明日林区防火检查", "站长", 1);
        final AtomicBoolean updated = new AtomicBoolean();
        NoticeLoopManager.setListener(() -> updated.set(true));
        NoticeLoopManager.requestMessages();
        waitFor(updated::get);

        List<XhNotice> stored = BusinessDatabase.getInstance().getNoticeDao().getAllNotices();
        assertEquals(1, stored.size());
        assertEquals("明日林区防火检查", stored.get(0).getMsg_content());

        // the info tab's notice row: NoticeManager.a() fetches, then opens the list
        new NoticeManager(activity).a();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NoticeListActivity.class.getName(), started.getComponent().getClassName());
        NoticeListActivity list = Robolectric.buildActivity(NoticeListActivity.class, started).setup().get();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        String day = stored.get(0).getMsg_time().split(" ")[0];
        View group = adapter.getGroupView(0, true, null, list.getExpandableListView());
        assertEquals(day, ((TextView) group.findViewById(R.id.one_status_name)).getText().toString());
        View child = adapter.getChildView(0, 0, true, null, list.getExpandableListView());
        assertEquals("明日林区防火检查",
                ((TextView) child.findViewById(R.id.time_line_list_item_business_layout_content)).getText().toString());

        // an expired token: the poll answers status 9 and the app signs in again in the background
        String oldToken = UserSession.getInstance().getToken();
        server.revokeTokens();
        int logins = server.requests("/sthly-v1/userLogin").size();
        NoticeLoopManager.requestMessages();
        waitFor(() -> server.requests("/sthly-v1/userLogin").size() > logins
                && !oldToken.equals(UserSession.getInstance().getToken()));
        assertEquals(server.tokenOf(PHONE), UserSession.getInstance().getToken());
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

        FragmentActivity host = (FragmentActivity) activity;
        AddressListFragment fragment = AddressListFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        RecyclerView list = root.findViewById(R.id.recycler_view_address);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12);
        assertEquals("东山林场", ((TextView) root.findViewById(R.id.tv_org_list_selector)).getText().toString());
        assertEquals("张巡护", rowName(list, 0));

        // pull up: the next page (2 users + 13 entries = 15 rows), then the end
        SKRPullRefreshLayout refresh = root.findViewById(R.id.fg_refresh_Layout);
        fragment.onLoadMore(refresh);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertEquals("护林员13", rowName(list, 14));
        fragment.onLoadMore(refresh);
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

        // no network and nothing loaded: the empty view
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AddressListFragment offline = AddressListFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, offline).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, offline.getView().findViewById(R.id.view_empty_list_layout).getVisibility());
        assertEquals(View.GONE, offline.getView().findViewById(R.id.fg_refresh_Layout).getVisibility());
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void sosOffersCallAndSmsToTheUsersNumbers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        LocationProvider.getInstance().setLongitude(116.391);
        LocationProvider.getInstance().setLatitude(39.907);

        SosHelper.handleSos(activity);
        assertEquals("(将拨打电话:13800000008)", ((TextView) dialogView(R.id.xh_main_page_sos_type_phone_number)).getText().toString());
        assertEquals("(将发送短信到:13800000009)", ((TextView) dialogView(R.id.xh_main_page_sos_type_message_number)).getText().toString());
        ((CheckBox) dialogView(R.id.xh_main_page_sos_type_phone)).setChecked(true);
        ((CheckBox) dialogView(R.id.xh_main_page_sos_type_message)).setChecked(true);
        dialogView(R.id.dialog_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000008", call.getDataString());
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000009", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().contains("张巡护") && sms.getText().contains("39.907"));

        // without a SIM: SMS is unavailable and a call to a mobile number asks to check the SIM
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        SosHelper.handleSos(activity);
        assertEquals("无SIM卡，不可用", ((TextView) dialogView(R.id.xh_main_page_sos_type_message_number)).getText().toString());
        assertFalse(dialogView(R.id.xh_main_page_sos_type_message).isEnabled());
        ((CheckBox) dialogView(R.id.xh_main_page_sos_type_phone)).setChecked(true);
        dialogView(R.id.dialog_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("呼叫失败，检查手机SIM卡后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void trainingAndLeavePagesOpenTheirServerPages() {
        HttpConstatnt.PXZS_ROOT_IP_PORT = server.baseUrl();
        HttpConstatnt.QJGL_SERVICE = "/sthlyxxgl/qjgl_index.do";
        PXZSActivity training = Robolectric.buildActivity(PXZSActivity.class).setup().get();
        assertEquals(server.baseUrl() + HttpConstatnt.PXZS_SERVICE,
                shadowOf((WebView) training.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("培训知识", ((TextView) training.findViewById(R.id.tv_title)).getText().toString());
        QingJiaGLActivity leave = Robolectric.buildActivity(QingJiaGLActivity.class).setup().get();
        assertEquals(server.baseUrl() + "/sthlyxxgl/qjgl_index.do",
                shadowOf((WebView) leave.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("请假管理", ((TextView) leave.findViewById(R.id.tv_title)).getText().toString());
    }
}
