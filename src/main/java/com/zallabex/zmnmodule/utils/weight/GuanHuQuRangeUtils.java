/*
 * Checks each recorded track point against the polygons of the XH_MANAGE_AREA layer, and records
 * an automatic attendance sign-in the first time the user is found inside. onTrackPoint runs
 * shouldSkipRangeCheck, queries the layer at the point, and toggles the error label on the
 * XHMainActivity set through setActivity. On a hit it calls signInFirstEntry. That method compares
 * a per-user key in AppSettings, saves an ATTENDANCE record through the content DAO, stores the
 * key and hands the record to the shared UploadEventUtils.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.listener.TrackPointListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.mz_baseas.base.data.table.DataRow;
import com.mz_baseas.base.data.table.DataTable;
import com.mz_baseas.base.data.table.MapDocumentHolder;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.log.date.DateUtils;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.core.status.LocationProvider;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

import mapzone.engine.geometry.GeoPoint;
import mapzone.engine.geometry.GeometryType;
import mapzone.engine.geometry.reference.SpatialReference;
import mapzone.engine.layer.FeatureLayer;
import mapzone.engine.query.spatial.SpatialQuery;
import gis.app.base.core.common.data.track.TrackPoint;

import org.json.JSONObject;

public class GuanHuQuRangeUtils implements TrackPointListener {

    /**
     * Created lazily and without locking in getInstance; one instance holds the activity for every
     * caller.
     */
    private static GuanHuQuRangeUtils instance;
    private Activity activity;

    public static GuanHuQuRangeUtils getInstance() {
        if (instance == null) {
            instance = new GuanHuQuRangeUtils();
        }
        return instance;
    }

    /**
     * The key is the logged-in user joined with "-" to DateUtils.getCurrentTime(4). A new sign-in
     * happens only when this text changes, so the format of that time decides how often one user
     * signs in.
     */
    private String buildUserSignKey() {

        String insertDate = DateUtils.getCurrentTime(4);
        return LoginSet.userLogin.getUser() + "-" + insertDate;
    }

    // 首次进入管护区后自动签到一次
    private void signInFirstEntry() {
        try {
            // 检查是否已经签到过
            String key = AppSettings.getInstance().getString(
                    "first_enter_guanhuqu_date", "");
            // A match, compared without case, means this user already signed in under the current
            // key, so nothing is saved or uploaded.
            String curkey = buildUserSignKey();
            if (curkey.equalsIgnoreCase(key)) {
                Log.d(PhoneUtils.defaultValue, "已进入管护区且签到了，无须重复签到...");
                Logger.log("GuanHuQuRangeUtils: 已进入管护区且签到了，无须重复签到...");
                return;
            }

            // 签到数据
            BusinessContentBean dataBean = new BusinessContentBean();
            dataBean.setBnusinessKey("ATTENDANCE");
            dataBean.setBnusinessUid(UUID.randomUUID().toString());
            dataBean.getBusinessStatus().setStatus(
                    "1");
            // The insert date and the collection time both come from format 6 and must parse as
            // yyyy-MM-dd HH:mm:ss. If parsing fails, a ParseException reaches the outer catch
            // before the save. Then no record or key is stored, and the next track point tries
            // again.
            dataBean.setInsertDate(DateUtils.getCurrentTime(6));
            dataBean.setGpsX(LocationProvider.getInstance().getLongitude());
            dataBean.setGpsY(LocationProvider.getInstance().getLatitude());


            JSONObject dataValue = new JSONObject();
            String currentTaskEndTime = DateUtils.getCurrentTime(
                    6);
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // The two times are read a moment apart. If the second read is later than the insert
            // date, it is pulled back to that date, so COLLECTION_TIME is never after
            // UPLOADE_TIME.
            if (sdf.parse(currentTaskEndTime).getTime() > sdf.parse(
                    dataBean.getInsertDate()).getTime()) {
                currentTaskEndTime = dataBean.getInsertDate();
            }
            dataValue.put("GUID", dataBean.getBnusinessUid());
            dataValue.put("COLLECTION_TIME", currentTaskEndTime);
            dataValue.put("UPLOADE_TIME", dataBean.getInsertDate());
            dataValue.put("LONGITUDE", LocationProvider.getInstance().getLongitude() + "");
            dataValue.put("LATITUDE", LocationProvider.getInstance().getLatitude() + "");
            dataValue.put("WORK_TYPE", "1");

            dataBean.setBnusinessJson(dataValue.toString());
            // Upload status copies the business status, which is "1" here.
            dataBean.setUploadLoadStatus(dataBean.getBusinessStatus().getStatus());

            // 保存签到到数据库
            BusinessDatabase.getInstance().getContentDao().save(
                    dataBean.getBnusinessUid(), dataBean);

            // 记录已签到（按用户保存）
            AppSettings.getInstance().putString(
                    "first_enter_guanhuqu_date", buildUserSignKey());

            // The sign-in key is already stored here, so a failed upload does not bring a new
            // sign-in on the next track point. The listener on the shared UploadEventUtils is
            // replaced on each call.
            UploadEventUtils.getInstance().setUploadEventListener(
                    new UploadEventUtils.UploadEventListener() {
                        @Override
                        public void uploadEventHttpResult(final String code,
                                             final String msg) {
                            if (code.equalsIgnoreCase("1")) {
                                Log.d(PhoneUtils.defaultValue,
                                        "首次进入管护区，签到成功");
                                Logger.log("GuanHuQuRangeUtils: 签到完成");
                            }
                        }
                    });
            // The upload result arrives only through the listener: code "1" is logged as success,
            // and other codes are ignored.
            UploadEventUtils.getInstance().uploadEvent(dataBean);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    // 判断是否应该跳过管护区检测
    public boolean shouldSkipRangeCheck() {
        // Returns true, meaning no check, when any prerequisite is missing. That covers no opened
        // map data, no map control or map, no XH_MANAGE_AREA layer, a layer that is neither
        // polygon nor multipolygon, no matching table, or a table with no rows.
        if (!MapDocumentHolder.getInstance().hasOpenedData()) {
            return true; // 地图文档未打开，跳过
        }

        // 获取管护区要素类
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        if (mapControl == null || mapControl.getGeoMap() == null) {
            return true; // 跳过
        }

        FeatureLayer guanhuquLayer = mapControl.getGeoMap().getLayer(
                "XH_MANAGE_AREA");
        if (guanhuquLayer == null) {
            return true; // 跳过
        }

        // 判断几何类型（支持面要素）
        if (guanhuquLayer.getGeometryType() != GeometryType.GeometryTypeMultiPolygon
                && guanhuquLayer.getGeometryType() != GeometryType.GeometryTypePolygon) {
            return true; // 跳过
        }

        // 获取要素类
        DataTable featureClass = MapDocumentHolder.getInstance().getTable(
                "XH_MANAGE_AREA");
        if (featureClass == null) {
            return true; // 跳过
        }

        // Queries every row of the table on each call, and this check runs for every track point.
        if (featureClass.query("*", "").getCount() == 0) {
            return true; // 跳过
        }

        return false; // 需要检测管护区
    }

    /**
     * A null point exits first, then the layer checks, then a missing activity. Any error inside,
     * including an activity that is not an XHMainActivity failing the cast, is printed and the
     * point is dropped.
     */
    @Override
    public void onTrackPoint(Location location,
                         TrackPoint trackPoint) {
        if (trackPoint == null) {
            return;
        }

        // 如果应该跳过管护区检测，直接返回
        if (shouldSkipRangeCheck()) {
            return;
        }

        if (activity == null) {
            return;
        }

        // 获取管护区图层
        try {
            double lat = trackPoint.getLatitude();
            double lon = trackPoint.getLongitude();

            MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
            // The layer is fetched again after shouldSkipRangeCheck, so a layer removed in between
            // returns here instead of being queried.
            FeatureLayer guanhuquLayer = mapControl
                    .getGeoMap().getLayer("XH_MANAGE_AREA");
            if (guanhuquLayer == null) {
                return;
            }

            // 判断是否在管护区内
            List<DataRow> polygon = SpatialQuery.queryByPoint(
                    guanhuquLayer,
                    new GeoPoint(SpatialReference.getDefault(), lat, lon));

            // A null or empty result counts as outside, and any matching polygon counts as inside.
            int keepNum = polygon == null || polygon.isEmpty() ? 0 : polygon.size();

            boolean isInKeepArea = keepNum > 0;

            // Inside, the error label is hidden and sign-in is tried on every point, relying on
            // the stored key to stop repeats. Outside, the label is shown and the event is only
            // logged.
            if (isInKeepArea) {
                ((XHMainActivity) activity).setGuanHuQuErrorVisible(false);
                // 成功进入管护区后隐藏错误标签
                // 触发首次进入签到（会检查是否已签到，确保只签到一次）
                signInFirstEntry();
            } else {
                ((XHMainActivity) activity).setGuanHuQuErrorVisible(true);
                Logger.log("GuanHuQuRangeUtils: 您当前所在位置超出管护区范围");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
