/*
 * Shows nearby online teammates as map markers and opens a teammate's details when one is tapped.
 * start throttles requests and posts run on the handler after one second. run checks the
 * visibility setting, session, location and network, clears the old markers and asks the server
 * for teammates near the device. The server callback forwards the JSON to the handler, which
 * parses it and adds markers through addMarkerLayer. One shared instance keeps the context and map
 * control it was built with, and stop removes the overlay and any pending run.
 */
package com.zallabex.zmnmodule.utils.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.bean.TeammateBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.log.TeammateHelper;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.utils.weight.NetworkChecker;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import main.cn.forestar.mapzone.map_controls.gis.layer.overlay.MarkersOverlayLayer;
import main.cn.forestar.mapzone.map_controls.mapcontrol.events.MarkerSelected;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

public class GetTeammateTask implements Runnable {

    private Context context;


    /**
     * getInstance builds the instance on its first call only; later context arguments are ignored,
     * so the first context is kept for dialogs and detail lookups.
     */
    private static GetTeammateTask instance;

    public static GetTeammateTask getInstance(Context context) {
        if (instance == null) {
            instance = new GetTeammateTask(context);
        }
        return instance;
    }


    private MapControl mainMapControl;

    /**
     * The main map control is captured once here; if the application later replaces it, this
     * instance does not pick up the new one.
     */
    private GetTeammateTask(Context context) {
        this.context = context;
        mainMapControl = MapzoneApplication.getInstance().getMainMapControl();

    }

    /**
     * Zero at first, so the first start call always schedules a request.
     */
    private long lastRequestTeamLocation = 0L;

    public void start() {
        // Seconds since the last scheduled request; a new one is posted only when this exceeds
        // getTeammateInterval. Example: with an interval of 30, a call 20 s after the last does
        // nothing and one 31 s after posts run. run never reposts itself, so each accepted start
        // call gives a single query.
        long l = (System.currentTimeMillis() - lastRequestTeamLocation) / 1000;
        if (l > XhAppConfiguration.FunctionParameter.getTeammateInterval) {
            lastRequestTeamLocation = System.currentTimeMillis();
            handler.postDelayed(this, 1000);
        }

    }

    /**
     * Ensures the overlay layer exists, then adds one marker per teammate from longitude,
     * latitude, phone number and real name. The selection listener is set again on every call.
     */
    private void addMarkerLayer(List<TeammateBean> allTeammateBean) {
        mainMapControl.getGeoMap().addMarkersOverlayLayer();
        MarkersOverlayLayer markers = mainMapControl.getGeoMap().getMarkersOverlayLayer();
        if (markers != null) {
            for (TeammateBean teammateBean : allTeammateBean) {
                MarkersOverlayLayer.Marker marker = new MarkersOverlayLayer.Marker(teammateBean.getUser_lon(),
                        teammateBean.getUser_lat(), teammateBean.getUser_tel(), teammateBean.getReal_name());
                markers.addMarker(marker);
            }
            markers.setMarkerSelected(new MarkerSelected() {
                @Override
                public void setSeleteMarker(List<MarkersOverlayLayer.Marker> markers, int pos) {
                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "markers 个数：" + markers.size() + " , pos: " + pos);

                    // Ignores tap positions outside the marker list; the marker id is the phone
                    // number set above and is used to look up and show the details.
                    if (pos >= 0 && markers.size() > pos) {
                        String markTel = markers.get(pos).id;
                        // 显示详情
                        TeammateHelper teamDetailUtils = new TeammateHelper(context);
                        teamDetailUtils.queryTeammate(markTel, true);
                        teamDetailUtils.setLoading(true);
                    }
                }
            });
        }
        // Redraws the map from its cache so that new markers appear; this runs even when the layer
        // lookup returned null.
        mainMapControl.refreshByCache();
    }

    /**
     * Built without a Looper argument, so messages are handled on the thread that created the
     * instance; the network callbacks post here instead of touching the map directly. Message 0
     * carries the JSON result and message 3 asks for the missing-location dialog; message 1, sent
     * on failure, has no branch and is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The setting is checked again because it may have been switched off while the request
            // was in flight; in that case no markers are drawn.
            if (msg.what == 0 && AppSettings.getInstance().getBoolean("IS_VISIBLE_MY_TEAMMATE", false)) {
                String result = (String) msg.obj;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // 使用JSONArray
                        JSONArray jsarray = JSON.parseArray(result);
                        // An empty array or a parse error adds no markers; errors are only logged.
                        if (jsarray.size() > 0) {
                            List<TeammateBean> allTeammateBean = new ArrayList<>();
                            for (int i = 0; i < jsarray.size(); i++) {
                                JSONObject jo = jsarray.getJSONObject(i);
                                TeammateBean teammateBean = JSON.toJavaObject(jo, TeammateBean.class);
                                allTeammateBean.add(teammateBean);
                            }
                            addMarkerLayer(allTeammateBean);

                        }
                    } catch (Exception e) {
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "我的附近队友解析失败：" + e.getMessage());
                    }
                }
            } else if (msg.what == 3) {
                DialogUtils.showMessage(context, "没有获取到您的位置信息，请先定位后再查找周围队友哦！");
            }
        }
    };


    /**
     * 获取队员
     */
    @Override
    public void run() {
        // With the setting off, the overlay is removed and the map redrawn, so switching it off
        // and then calling start clears the old markers.
        boolean ISVISIBLE_MY_TEAMMATE = AppSettings.getInstance().getBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        if (!ISVISIBLE_MY_TEAMMATE) {
            mainMapControl.getGeoMap().removeMarkersOverlayLayer();
            mainMapControl.refreshByCache();
            return;
        }

        XhUser xhUser = UserSession.getInstance().getUser();
        if (xhUser == null) {
            return;
        }
        String userId = xhUser.getUser_id();
        String userToken = UserSession.getInstance().getToken();
        // Without a token no request is made; a login starts and a later start call tries again.
        if (TextUtils.isEmpty(userToken)) {
            LoginManager backOnLineLogin = new LoginManager();
            backOnLineLogin.login();
            return;
        }

        LocationProvider mapStatusManager = LocationProvider.getInstance();
        double longitude = mapStatusManager.getLongitude();
        double latitude = mapStatusManager.getLatitude();

        // Only when both coordinates are at or below zero is this treated as having no location
        // fix, which shows the dialog through message 3.
        if (longitude <= 0 && latitude <= 0) {
            Message msg = new Message();
            msg.what = 3;
            handler.sendMessage(msg);
            return;
        }

        // With no network the method returns quietly and leaves the existing markers in place.
        boolean flag = NetworkChecker.getInstance().isNetworkUnavailable(context);
        if (flag) {
            return;
        }

        // Old markers are dropped just before the request, so the reply rebuilds the whole set
        // instead of adding duplicates.
        if (mainMapControl.getGeoMap().getMarkersOverlayLayer() != null && mainMapControl.getGeoMap().getMarkersOverlayLayer().mMarkers != null) {
            mainMapControl.getGeoMap().getMarkersOverlayLayer().mMarkers.clear();
        }

        // Coordinates and the radius "5000" are sent as strings.
        AppExecutor.getInstance().getApi().queryOnlineNearby(userToken, userId, longitude + "", latitude + "", "5000", new ResponseCallback() {
            @Override
            public void onActionResponse(String response) throws IOException {

            }

            @Override
            public void onSuccess(String status, String jsonData) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "我的附近队友获取成功：" + jsonData);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = jsonData;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String res) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "我的附近队友获取失败，服务器返回错误：" + res);
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * Removes the overlay and any run still waiting on the handler. A request already sent is not
     * cancelled, and its reply is drawn only if the visibility setting is on.
     */
    public void stop() {

        mainMapControl.getGeoMap().removeMarkersOverlayLayer();

        handler.removeCallbacks(this);

    }

    /**
     * Returns a fixed sample detail record as a JSON object string, built anew on each call.
     */
    public String getDetailTest() {
        StringBuffer sb = new StringBuffer();
        String str = sb.append("{\"userId\":\"45367\",\"name\":\"用户甲\",\"tel\":\"13800000001\",\"sex\":\"男\",\"education\":\"大专\",\"nation\":\"汉\"")
                .append(",\"maritalStatus\":\"\",\"position\":\"\",\"SMS\":\"\",\"emergencyContactPhone\":\"13800000001\"}").toString();
        return str;
    }

    public String getDetailTest2() {
        StringBuffer sb = new StringBuffer();

        String str = sb.append("{\"userId\":\"45365\",\"name\":\"用户乙\",\"tel\":\"13800000002\",\"sex\":\"女\",\"education\":\"本科\",\"nation\":\"回族自治区\"")
                .append(",\"maritalStatus\":\"\",\"position\":\"\",\"SMS\":\"user2@mail.example\",\"emergencyContactPhone\":\"13800000002\"}").toString();
        return str;
    }

    /**
     * Fixed sample array using the same keys the handler converts into TeammateBean. Two entries
     * share a user_id but have different phone numbers, and markers are keyed by phone number.
     */
    public String getTest() {
        StringBuffer sb = new StringBuffer();
        String str = sb.append("[{\"user_id\":\"45367\",\"real_name\":\"用户甲\",\"user_lon\":\"116.391\",\"user_lat\":\"39.907\",\"user_tel\":\"13800000001\"},{\"user_id\":\"45365\",\"real_name\":\"用户乙\",\"user_lon\":\"116.392\",\"user_lat\":\"39.904\",\"user_tel\":\"13800000002\"}")
                .append(",{\"user_id\":\"45267\",\"real_name\":\"用户丙\",\"user_lon\":\"116.393\",\"user_lat\":\"39.905\",\"user_tel\":\"13800000003\"}")
                .append(",{\"user_id\":\"45367\",\"real_name\":\"用户丁\",\"user_lon\":\"116.394\",\"user_lat\":\"39.906\",\"user_tel\":\"13800000004\"}]")
                .toString();
        return str;
    }
}
