/*
 * Opens a business form for adding, updating or viewing a record, and registers a listener that
 * checks, saves locally and uploads the record when the user saves. saveForm and
 * saveFormWithAddress prepare the JSON data: a new MZGUID for add, the stored GUID copied into
 * MZGUID for update, and read-only mode for query. They then call parseAndOpenForm, which stores
 * the parsed template in FormTemplateManager before startFormActivity looks it up and launches
 * XmFormActivity, and afterwards register a FormListener under the template's form_id. The
 * listener's onSave writes GUID, times and coordinates into the form JSON, saves the bean to
 * BusinessDatabase and starts an upload, while getWatermarkConfig builds the photo watermark text.
 * The static lastCollectTime is shared by every open form: each open resets it, and each save
 * reads it back.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.mapzone.common.data.DataItem;
import com.mapzone.common.data.DataSource;
import com.mapzone.common.form.FormTemplateManager;
import com.mapzone.common.form.action.AutoAction;
import com.mapzone.common.form.action.ChangeAction;
import com.mapzone.common.form.listener.FormListener;
import com.mapzone.common.form.listener.FormListenerRegistry;
import com.mapzone.common.form.model.FormAdjunct;
import com.mapzone.common.form.model.FormData;
import com.mapzone.common.form.model.FormField;
import com.mapzone.common.form.model.FormTemplate;
import com.mapzone.common.form.model.JsonFormData;
import com.mapzone.common.form.param.FormParam;
import com.mapzone.common.formview.view.MzFormView;
import com.mapzone.common.util.FormParser;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.activity.XmFormActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.BusinessTemplateBean;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.util.PhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import com.zallabex.zmnmodule.log.date.DateUtils;

import main.com.mapzone_utils_camera.config.CameraConfig;
import main.java.com.mz_map_adjunct.WatermarkKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state, and every member is static; the two static fields below are shared by
 * all forms opened through it.
 */
public class FormSaveHelper {
    /**
     * Time the latest form was opened, taken from DateUtils.getCurrentTime(6) and parsed in onSave
     * with the pattern yyyy-MM-dd HH:mm:ss; opening another form overwrites it even while an
     * earlier form is still open.
     */
    public static String lastCollectTime = "";
    /**
     * Only when this is true do the open methods change CameraConfig.nonAttendanceMode; when it is
     * false, the camera flag keeps whatever value it already had.
     */
    public static boolean attendanceMode = false;//为true时，考勤业务关闭相机标志，其他业务打开

    /**
     * actionOption is matched case-insensitively against add, update and query; any other value
     * opens an editable form with the record's JSON unchanged, but onSave then builds no bean and
     * saves nothing.
     */
    public static void saveForm(Context context, BusinessContentBean businessContentBean, String actionOption) {
        String businessKey = businessContentBean.getBnusinessKey();
        if (attendanceMode) {
            // businessKey is dereferenced here, so in attendance mode a record must carry a
            // non-null key.
            if (businessKey.equals("ATTENDANCE")) {
                CameraConfig.nonAttendanceMode = false;
            } else {
                CameraConfig.nonAttendanceMode = true;
            }
        }
        String jsonData = businessContentBean.getBnusinessJson();
        // A missing struct for businessKey shows a toast and returns without opening a form.
        BusinessStruct businessTemplateBean = (BusinessStruct) BusinessStructManager.getInstance().getStructMap().get(businessKey);
        // The cast means context must be an Activity on this path; runOnUiThread posts the toast
        // to the main thread whatever thread the caller is on.
        if (businessTemplateBean == null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "系统资源初始化失败，请重启程序后再试", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        //formid
        String formId = "";
        // form_id is read from the raw editview JSON only to key the listener; if it is missing or
        // the JSON is invalid, the exception is printed and the listener is registered under an
        // empty id.
        try {
            JSONObject jsonObject = new JSONObject(businessTemplateBean.getEditview());
            formId = jsonObject.getString("form_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stamped before the form opens, so the collection time saved later is the moment the form
        // was opened, not the moment it was saved.
        lastCollectTime = DateUtils.getCurrentTime(6);
        //判断当前参数，为添加数据添加guid
        boolean isReadOnly =  false;
        try {
            // add throws away the record's JSON and passes only a new random MZGUID, so the form
            // starts empty; onSave later reads that MZGUID back as the new record's uid.
            if ("add".equalsIgnoreCase(actionOption)) {

                JSONObject guidJsonObject = new JSONObject();
                guidJsonObject.put("MZGUID", UUID.randomUUID().toString());
                jsonData = guidJsonObject.toString();
            } else if ("update".equalsIgnoreCase(actionOption)){
                //修改数据
                JSONObject guidJsonObject = new JSONObject(jsonData);
                //将当前数据guid作为修改数据的guid
                guidJsonObject.put("MZGUID", guidJsonObject.getString("GUID"));
                jsonData = guidJsonObject.toString();
            }else if ("query".equalsIgnoreCase(actionOption)){
                // query changes only the read-only flag; the record's JSON is passed to the form
                // unchanged.
                isReadOnly = true;
            }
        } catch (JSONException jsonException) {
            // For update, a missing GUID makes getString throw, so the original JSON is passed on
            // without an MZGUID.
            jsonException.printStackTrace();
        }
        //打开表单
        boolean firstParseSuccess = parseAndOpenForm(context,
                businessTemplateBean.getEditview(), jsonData, isReadOnly,actionOption);
        // The result is only logged: the listener below is registered even when the template
        // failed to parse or no activity was started, and registration happens after startActivity
        // has returned.
        Log.d(PhoneUtils.defaultValue, "解析结果:" + firstParseSuccess);
        // The anonymous listener captures context, businessContentBean, businessKey, actionOption
        // and businessTemplateBean from this call; every save on the form uses those captured
        // values.
        FormListenerRegistry.getInstance().register(formId, new FormListener() {

            @Override
            public boolean onItemClick(MzFormView formView, DataItem item) {
                return false;
            }

            // Checks required fields, then description or attachment, and stops at the first
            // failure with a dialog; on success it saves, uploads and finishes the activity
            // itself. Every path returns false.
            @Override
            public boolean onSave(Activity activity, FormData formData, MzFormView formView) {
                //必填项检测
                List<FormField> fieldsNotInput = formView.getUnfilledRequiredFields();

                // Only the first unfilled field's display name is shown, so the user fixes missing
                // fields one at a time.
                if (fieldsNotInput != null && !fieldsNotInput.isEmpty()) {
                    //存在未填写项目
                    //toast提示
                    com.calvira.dradavo.view.DialogUtils.showMessage(activity,
                            "必填项 " + fieldsNotInput.get(0).getDisplayName() + "未填写，请先填写！");
                    return false;
                }

                // 附件和事件描述都为空时不允许上报
                String sjMiaoshu = formData.getValue("SJ_MIAOSHU");
                String jsonStr2 = formData.getValue("ADJUNCT");
                Log.e("saveData1", "SJ_MIAOSHU: " + sjMiaoshu + "    ADJUNCT:" + jsonStr2);
                // ADJUNCT counts as empty when it is an empty array or is not parsable as a JSON
                // array; saving is refused only when SJ_MIAOSHU is empty as well, so either one
                // alone is enough.
                if (isEmptyJsonArray(jsonStr2) && TextUtils.isEmpty(sjMiaoshu)) {
                    com.calvira.dradavo.view.DialogUtils.showMessage(activity, "上报失败，请填写事件信息后重试");
                    return false;
                }

                BusinessContentBean officeBean = null;
                // Records are built only from JsonFormData; any other FormData type falls through
                // to the final return with nothing saved.
                if (formData instanceof JsonFormData) {
                    // add builds a fresh bean whose uid is the MZGUID placed in the form data when
                    // the form was opened, with status 1.
                    if ("add".equalsIgnoreCase(actionOption)) {
                        officeBean = new BusinessContentBean();
                        //GUID
                        officeBean.setBnusinessUid(formData.getValue("MZGUID"));
                        officeBean.setBnusinessKey(businessKey);//业务key
                        officeBean.getBusinessStatus().setStatus("1");
                    }else if("update".equalsIgnoreCase(actionOption)){
                        // update reuses the caller's bean and changes it in place, with status 3,
                        // so the caller's object reflects the save.
                        officeBean = businessContentBean;
                        officeBean.getBusinessStatus().setStatus("3");
                    } else if ("query".equalsIgnoreCase(actionOption)){
                        // query refuses to save and only shows the view-only message.
                        com.calvira.dradavo.view.DialogUtils.showMessage(activity, "表单超过24小时只能看，无法编辑上传！");
                        return false;
                    }
                    if (officeBean != null) {
                        // The save time becomes the insert date and, below, UPLOADE_TIME; the GPS
                        // values are read from LocationProvider at save time, not at open time.
                        officeBean.setInsertDate(DateUtils.getCurrentTime(6));
                        officeBean.setGpsX(LocationProvider.getInstance().getLongitude());
                        officeBean.setGpsY(LocationProvider.getInstance().getLatitude());

                        //替换必须字段

                        JSONObject jsonObject = ((JsonFormData) formData).getJsonObject();

                        // If either timestamp fails to parse, the exception skips every put in
                        // this block, so GUID, times and coordinates are not written into the
                        // JSON.
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            //采集时间不晚于上报时间
                            long mLastCollectTime = format.parse(lastCollectTime).getTime();
                            String dateTime = officeBean.getInsertDate();
                            long uploadDateTime = format.parse(dateTime).getTime();
                            // Keeps collection time no later than upload time. Example: opened at
                            // 10:05:00 and saved at 10:20:00 keeps 10:05:00; an open time of
                            // 10:30:00 with a save at 10:20:00 is pulled back to 10:20:00.
                            if (mLastCollectTime > uploadDateTime) {
                                lastCollectTime = officeBean.getInsertDate();
                            }

                            // GUID is overwritten with the bean's uid, so for add the new MZGUID
                            // becomes the stored record's GUID.
                            jsonObject.put("GUID", officeBean.getBnusinessUid());
                            jsonObject.put("COLLECTION_TIME", lastCollectTime);
                            jsonObject.put("UPLOADE_TIME", officeBean.getInsertDate());
                            jsonObject.put("LONGITUDE", "" + LocationProvider.getInstance().getLongitude());
                            jsonObject.put("LATITUDE", LocationProvider.getInstance().getLatitude() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The whole form JSON, with the fields put above, becomes the bean's
                        // stored payload.
                        officeBean.setBnusinessJson(jsonObject.toString());
                        Log.e("saveData", jsonObject.toString());


                        // The upload status is copied from the bean passed to saveForm; for add,
                        // that is the source record, not the new bean.
                        officeBean.setUploadLoadStatus(businessContentBean.getBusinessStatus().getUploadStatus());
                        Logger.write("事件表:" + "FormView_Edit");

                        //保存到本地
                        BusinessDatabase.getInstance().getContentDao().save(officeBean.getBnusinessUid(), officeBean);


                        String name = businessTemplateBean.getName();
                        // The record is already saved locally under its uid before this check, so
                        // with no network the activity just closes and the record stays in the
                        // database without an upload attempt.
                        if (NetworkChecker.getInstance().isNetworkUnavailable(context)) {
                            activity.finish();
                            return false;
                        }
                        // On status 1 a toast names the business; on any other status
                        // UPLOADINGDATA is cleared, while a success leaves it as written below.
                        UploadEventUtils.UploadEventListener listener = new UploadEventUtils.UploadEventListener() {

                            @Override
                            public void uploadEventHttpResult(String status, String message) {
                                if (status.equalsIgnoreCase("1")) {
                                    ToastUtil.show(MapzoneApplication.getInstance().getApplicationContext(), name + "上传成功");
                                } else {
                                    AppSettings.getInstance().putString("UPLOADINGDATA",
                                            "");
                                }
                            }
                        };
                        //上传数据
                        UploadEventUtils.getInstance().setUploadEventListener(listener);
                        // The listener is set on the shared UploadEventUtils instance just before
                        // this upload; UPLOADINGDATA is then set to the uid, after uploadEvent has
                        // been called.
                        UploadEventUtils.getInstance().uploadEvent(officeBean);
                        AppSettings.getInstance().putString("UPLOADINGDATA",
                                officeBean.getBnusinessUid());
                        activity.finish();

                    }

                }
                return false;
            }

            // This and the other callbacks that only return null or false, or do nothing, give no
            // custom field views, data, auto actions or data items to the form.
            @Override
            public void bindFieldView(View itemView, FormField item, FormData formData) {
            }

            @Override
            public View createFieldView(Context ctx, ViewGroup parent, FormField item) {
                return null;
            }

            @Override
            public FormData getFormData(String tableName, String fromValueStr) {
                return null;
            }

            @Override
            public void onDataChanged(ChangeAction changeAction, FormData newFormData) {
            }

            @Override
            public boolean interceptValueChange(ChangeAction changeAction, String fromName, String paraName) {
                return false;
            }

            @Override
            public void onParamSet(String fromName, FormParam param) {

            }

            @Override
            public void onValueChanged(ChangeAction changeAction, String fromName, String formValueStr) {
                // Any value change while editing an existing record sets ISCHANGED; nothing in
                // this listener ever resets it.
                if ("update".equalsIgnoreCase(actionOption)){
                    AppSettings.getInstance().putBoolean("ISCHANGED", true);
                }
            }

            @Override
            public AutoAction getAutoAction(String tableName, String fieldName) {
                return null;
            }

            @Override
            public String getValueText(String tablenName) {
                return null;
            }

            @Override
            public String getExtraInfo() {
                return null;
            }

            @Override
            public DataSource getDataSource() {
                return null;
            }

            @Override
            public void onAdjunctAdded(FormAdjunct mzFormAdjunctEntity) {
                // Attachment changes are only logged; the ADJUNCT value checked in onSave is read
                // from the form data instead.
                Log.d("tag", "附件新增:" + mzFormAdjunctEntity.getName());
            }

            @Override
            public void onAdjunctDeleted(FormAdjunct mzFormAdjunctEntity) {
                Log.d("tag", "附件删除:" + mzFormAdjunctEntity.getName());
            }


            /**
             * 配置插入图片的水印信息
             * @return
             */
            @Override
            public HashMap<String, String> getWatermarkConfig() {
                // Style values are passed as strings: margin 18, padding 7, line spacing 12, text
                // size 10; the background #66555555 has alpha 0x66, about 40% opacity.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(WatermarkKeys.MARGIN, 18 + "");
                map.put(WatermarkKeys.PADDING, 7 + "");
                map.put(WatermarkKeys.TEXT_COLOR, "#FFFFFF");
                map.put(WatermarkKeys.BACKGROUND_COLOR, "#66555555");
                map.put(WatermarkKeys.LINE_SPACING, 12 + "");
                map.put(WatermarkKeys.TEXT_SIZE, 10 + "");
                // 设置水印文字
                StringBuilder markText = new StringBuilder();
                // 采集业务
                String businessKey = businessContentBean.getBnusinessKey();
                if (!TextUtils.isEmpty(businessKey)) {
                    BusinessTemplateBean businessBean = BusinessDatabase.getInstance().getTemplateDao()
                            .findByKey(businessKey);
                    if (businessBean != null) {
                        String bName = businessBean.getBnusinessName();
                        if (!TextUtils.isEmpty(bName)) {
                            markText.append(bName);
                            markText.append("\n");
                        }
                    }
                }
                // 人员姓名
                String userName = UserSession.getInstance().getUser().getReal_name();
                // The business, user and organisation parts each end with a newline, so the time
                // line follows them directly.
                if (!TextUtils.isEmpty(userName)) {
                    markText.append(userName);
                    markText.append("\n");
                }
                // 单位名称
                String orgName = UserSession.getInstance().getUser().getOrg_name();
                if (!TextUtils.isEmpty(orgName)) {
                    markText.append(orgName);
                    markText.append("\n");
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                markText.append(simpleDateFormat.format(new Date()));
                // 方向角
                String sensorDirection = AppSettings.getInstance().getString("SensorDirection", "");
                if (!TextUtils.isEmpty(sensorDirection)) {
                    try {
                        String azimuth = (String) new JSONObject(sensorDirection).get("方位角");
                        if (!TextUtils.isEmpty(azimuth)) {
                            markText.append("\n");
                            markText.append("方向角:" + azimuth);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                double longitude = LocationProvider.getInstance().getLongitude();
                double latitude = LocationProvider.getInstance().getLatitude();
                // A value of -1 in either coordinate leaves the position line out; otherwise
                // longitude then latitude are formatted by PhoneUtils.formatCoordinate and
                // converted by toDms.
                if (longitude != -1 && latitude != -1) {
                    markText.append("\n");
                    markText.append(toDms(PhoneUtils.formatCoordinate(longitude)));
                    markText.append("，");
                    markText.append(toDms(PhoneUtils.formatCoordinate(latitude)));
                }
                String address = LocationProvider.getInstance().getAddress();
                // The address line is added last and only when LocationProvider returns non-empty
                // text, so the text never ends with a newline.
                if (!TextUtils.isEmpty(address)) {
                    markText.append("\n");
                    markText.append(address);
                }
                map.put(WatermarkKeys.TEXT, markText.toString());
                return map;
            }

            @Override
            public List<DataItem> getDataItems(String tableName) {
                return null;
            }
        });
    }



    /**
     * 将 A.B 格式的度数转换成 X°Y′Z″ 格式,返回字符串
     *
     * @param longitude 度数字符串
     * @return
     */
    public static String toDms(String longitude) {
        //分割出整度数
        String degree = longitude.split("\\.")[0];
        //分割出分度数
        String tempfen = "0." + longitude.split("\\.")[1];
        // The input must contain a '.', because the fraction is taken from index 1 of the split;
        // the fraction times 60 gives decimal minutes. Example: 116.5 gives a minute string of
        // 30.0.
        String minute = (Double.parseDouble(tempfen) * 60 + "");
        //分割出秒数
        String tempmiao = "0." + minute.split("\\.")[1];
        // Seconds are the leftover fraction of a minute times 60, rounded to the nearest whole
        // second; 116.5 gives 0, so the result is 116°30′0″.
        long secondValue = Math.round(Double.parseDouble(tempmiao) * 60);
        long minuteValue = Long.parseLong(minute.split("\\.")[0]);
        // Rounding can reach 60 seconds, which carries into minutes. Example: 39.9999 gives about
        // 59.994 minutes and 59.64 seconds, which rounds to 60, so the minutes become 60 and carry
        // again below, giving 40°0′0″.
        if (secondValue == 60) {
            secondValue = 0;
            minuteValue++;
        }
        if (minuteValue == 60) {
            minuteValue = 0;
            // The carry moves away from zero, so a negative degree goes down: -116.99999 becomes
            // -117°0′0″, since the sign stays only on the degree part.
            degree = String.valueOf(Long.parseLong(degree) + (degree.startsWith("-") ? -1 : 1));
        }
        String second = (secondValue + "");
        String longitudeDMS = degree + "°" +
                minuteValue + "′" + second + "″";
        return longitudeDMS;
    }


    /**
     * 解析表单配置并打开表单
     *
     * @param context      上下文
     * @param editviewJson 表单配置字符串
     * @param formDataJson 表单数据字符串
     * @return
     */
    public static boolean parseAndOpenForm(Context context, String editviewJson, String formDataJson, boolean isReadOnly,String actionOption) {
        if (context == null || TextUtils.isEmpty(editviewJson)) {
            return false;
        }
        FormTemplate mzFormData = FormParser.parseTemplate(editviewJson);
        if (mzFormData == null) {
            return false;
        }
        FormTemplateManager.getInstance().addTemplate(mzFormData);
        return startFormActivity(context, mzFormData.getFormId(), formDataJson, isReadOnly,actionOption);
    }

    /**
     * Returns false only when data parses as a JSON array with at least one element. Example: "[]"
     * gives true, "[{}]" gives false, and text that is not a JSON array gives true after the
     * exception is printed.
     */
    private static boolean isEmptyJsonArray(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            Log.e("saveData", "jsonArray.length():" + jsonArray.length());
            if (jsonArray.length() > 0) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 保存含有文字地址信息的表单
     *
     * @param context
     * @param businessContentBean
     * @param actionOption
     * @param address
     */
    public static void saveFormWithAddress(Context context, BusinessContentBean businessContentBean, String actionOption, String address) {
        // Opens the form in the same way as saveForm. Its listener also writes address to
        // Address_Discribe, clears UPLOADINGDATA after every upload result and builds a shorter
        // watermark.
        String businessKey = businessContentBean.getBnusinessKey();

        if (attendanceMode) {
            if (businessKey.equals("ATTENDANCE")) {
                CameraConfig.nonAttendanceMode = false;
            } else {
                CameraConfig.nonAttendanceMode = true;
            }
        }

        String jsonData = businessContentBean.getBnusinessJson();
        // As in saveForm, a missing struct shows a toast through the Activity's UI thread and no
        // form is opened.
        BusinessStruct businessTemplateBean = (BusinessStruct) BusinessStructManager.getInstance().getStructMap().get(businessKey);
        if (businessTemplateBean == null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "系统资源初始化失败，请重启程序后再试", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        //formid
        String formId = "";
        try {
            JSONObject jsonObject = new JSONObject(businessTemplateBean.getEditview());
            formId = jsonObject.getString("form_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shares the static collection time with saveForm, so whichever form was opened last sets
        // the time both listeners read.
        lastCollectTime = DateUtils.getCurrentTime(6);
        //判断当前参数，为添加数据添加guid
        boolean isReadOnly =  false;
        try {
            if ("add".equalsIgnoreCase(actionOption)) {

                JSONObject guidJsonObject = new JSONObject();
                guidJsonObject.put("MZGUID", UUID.randomUUID().toString());
                jsonData = guidJsonObject.toString();
            } else if ("update".equalsIgnoreCase(actionOption)){
                //修改数据
                JSONObject guidJsonObject = new JSONObject(jsonData);
                //将当前数据guid作为修改数据的guid
                guidJsonObject.put("MZGUID", guidJsonObject.getString("GUID"));
                jsonData = guidJsonObject.toString();
            }else if ("query".equalsIgnoreCase(actionOption)){
                isReadOnly = true;
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        //打开表单
        boolean firstParseSuccess = parseAndOpenForm(context,
                businessTemplateBean.getEditview(), jsonData, isReadOnly,actionOption);
        Log.d(PhoneUtils.defaultValue, "解析结果:" + firstParseSuccess);
        // Registered under the same form_id key that saveForm would use for this business, so
        // whichever method registered it last serves that id.
        FormListenerRegistry.getInstance().register(formId, new FormListener() {

            @Override
            public boolean onItemClick(MzFormView formView, DataItem item) {
                return false;
            }

            @Override
            public boolean onSave(final Activity activity, FormData formData, MzFormView mzFormView) {

                //必填项检测
                List<FormField> fieldsNotInput = mzFormView.getUnfilledRequiredFields();

                if (fieldsNotInput != null && !fieldsNotInput.isEmpty()) {
                    //存在未填写项目
                    //toast提示
                    com.calvira.dradavo.view.DialogUtils.showMessage(activity,
                            "必填项 " + fieldsNotInput.get(0).getDisplayName() + "未填写，请先填写！");

                    return false;
                }

                String sjMiaoshu = formData.getValue("SJ_MIAOSHU");
                String jsonStr2 = formData.getValue("ADJUNCT");
                Log.e("saveData2", "SJ_MIAOSHU: " + sjMiaoshu + "    ADJUNCT:" + jsonStr2);
                if (isEmptyJsonArray(jsonStr2) && TextUtils.isEmpty(sjMiaoshu)) {
                    com.calvira.dradavo.view.DialogUtils.showMessage(activity, "上报失败，请填写事件信息后重试");
                    return false;
                }

                BusinessContentBean officeBean = null;
                if (formData instanceof JsonFormData) {
                    if ("add".equalsIgnoreCase(actionOption)) {
                        officeBean = new BusinessContentBean();
                        //GUID
                        officeBean.setBnusinessUid(formData.getValue("MZGUID"));
                        officeBean.setBnusinessKey(businessKey);//业务key
                        officeBean.getBusinessStatus().setStatus("1");
                    }else if("update".equalsIgnoreCase(actionOption)){
                        officeBean = businessContentBean;
                        officeBean.getBusinessStatus().setStatus("3");
                    } else if ("query".equalsIgnoreCase(actionOption)){
                        com.calvira.dradavo.view.DialogUtils.showMessage(activity, "表单超过24小时只能看，无法编辑上传！");
                        return false;
                    }
                    if (officeBean != null) {
                        officeBean.setInsertDate(DateUtils.getCurrentTime(6));
                        officeBean.setGpsX(LocationProvider.getInstance().getLongitude());
                        officeBean.setGpsY(LocationProvider.getInstance().getLatitude());


                        //替换必须字段

                        JSONObject jsonObject = ((JsonFormData) formData).getJsonObject();

                        try {
                            // Here GUID is written before the timestamps are parsed, so a parse
                            // failure still keeps GUID but drops the times, the coordinates and
                            // Address_Discribe.
                            jsonObject.put("GUID", officeBean.getBnusinessUid());
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            //采集时间不晚于上报时间
                            long mLastCollectTime = format.parse(lastCollectTime).getTime();
                            String dateTime = officeBean.getInsertDate();
                            long uploadDateTime = format.parse(dateTime).getTime();
                            if (mLastCollectTime > uploadDateTime) {
                                lastCollectTime = officeBean.getInsertDate();
                            }

                            jsonObject.put("COLLECTION_TIME", lastCollectTime);
                            jsonObject.put("UPLOADE_TIME", officeBean.getInsertDate());
                            jsonObject.put("LONGITUDE", "" + LocationProvider.getInstance().getLongitude());
                            jsonObject.put("LATITUDE", LocationProvider.getInstance().getLatitude() + "");
                            // address is joined to a string, so a null address is stored as the
                            // text null.
                            jsonObject.put("Address_Discribe", "" + address);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        officeBean.setBnusinessJson(jsonObject.toString());
                        Log.e("saveData", jsonObject.toString());
                        // The final JSON is written to the app log as well as to logcat.
                        Logger.write("saveData:"+jsonObject.toString());


                        officeBean.setUploadLoadStatus(businessContentBean.getBusinessStatus().getUploadStatus());
                        Logger.write("事件表:" + "FormView_new");
                        //保存到本地
                        BusinessDatabase.getInstance().getContentDao().save(officeBean.getBnusinessUid(), officeBean);


                        String name = businessTemplateBean.getName();
                        if (NetworkChecker.getInstance().isNetworkUnavailable(context)) {
                            activity.finish();
                            return false;
                        }
                        UploadEventUtils.UploadEventListener listener = new UploadEventUtils.UploadEventListener() {

                            @Override
                            public void uploadEventHttpResult(String status, String message) {
                                // Unlike saveForm, UPLOADINGDATA is cleared on every result,
                                // successful or not; the toast appears only for status 1.
                                if (status.equalsIgnoreCase("1")) {
                                    ToastUtil.show(MapzoneApplication.getInstance().getApplicationContext(), "上传 " + name + " 成功");
                                }
                                Log.d(PhoneUtils.defaultValue, "附件***存k**，UPLOADINGDATA=null");
                                AppSettings.getInstance().putString("UPLOADINGDATA",
                                        "");
                            }
                        };
                        //上传数据
                        UploadEventUtils.getInstance().setUploadEventListener(listener);
                        UploadEventUtils.getInstance().uploadEvent(officeBean);
                        AppSettings.getInstance().putString("UPLOADINGDATA",
                                officeBean.getBnusinessUid());
                        activity.finish();

                    }

                }
                return false;
            }

            @Override
            public void bindFieldView(View itemView, FormField item, FormData formData) {
            }

            @Override
            public View createFieldView(Context ctx, ViewGroup parent, FormField item) {
                return null;
            }

            @Override
            public FormData getFormData(String tableName, String fromValueStr) {
                return null;
            }

            @Override
            public void onDataChanged(ChangeAction changeAction, FormData newFormData) {
            }

            @Override
            public boolean interceptValueChange(ChangeAction changeAction, String fromName, String paraName) {
                return false;
            }

            @Override
            public void onParamSet(String fromName, FormParam param) {

            }

            @Override
            public void onValueChanged(ChangeAction changeAction, String fromName, String formValueStr) {
                if ("update".equalsIgnoreCase(actionOption)){
                    AppSettings.getInstance().putBoolean("ISCHANGED", true);
                }
            }

            @Override
            public AutoAction getAutoAction(String tableName, String fieldName) {
                return null;
            }

            @Override
            public String getValueText(String tablenName) {
                return null;
            }

            @Override
            public String getExtraInfo() {
                return null;
            }

            @Override
            public DataSource getDataSource() {
                return null;
            }

            @Override
            public void onAdjunctAdded(FormAdjunct mzFormAdjunctEntity) {
                Log.d("tag", "附件新增:" + mzFormAdjunctEntity.getName());
            }

            @Override
            public void onAdjunctDeleted(FormAdjunct mzFormAdjunctEntity) {
                Log.d("tag", "附件删除:" + mzFormAdjunctEntity.getName());
            }


            /**
             * 配置插入图片的水印信息
             * @return
             */
            @Override
            public HashMap<String, String> getWatermarkConfig() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(WatermarkKeys.MARGIN, 18 + "");
                map.put(WatermarkKeys.PADDING, 7 + "");
                map.put(WatermarkKeys.TEXT_COLOR, "#FFFFFF");
                map.put(WatermarkKeys.BACKGROUND_COLOR, "#66555555");
                map.put(WatermarkKeys.LINE_SPACING, 12 + "");
                map.put(WatermarkKeys.TEXT_SIZE, 10 + "");
                // 设置水印文字
                StringBuilder markText = new StringBuilder();
                // 采集业务
                String businessKey = businessContentBean.getBnusinessKey();

                if (!TextUtils.isEmpty(businessKey)) {
                    BusinessTemplateBean businessBean = BusinessDatabase.getInstance().getTemplateDao()
                            .findByKey(businessKey);
                    // 根据业务标识显示采集业务
                    if (businessBean != null) {
                        String bName = businessBean.getBnusinessName();
                        // 显示采集业务
                        if (!TextUtils.isEmpty(bName)) {
                            markText.append(bName);
                            markText.append("\n");
                        }
                    }
                }
                // 人员姓名
                String userName = UserSession.getInstance().getUser().getReal_name();
                // User and organisation share one line joined by a colon, and the newline after
                // them is added even when both are empty.
                if (!TextUtils.isEmpty(userName)) {
                    // 设置人员姓名
                    markText.append(userName);
                }
                // 单位名称
                String orgName = UserSession.getInstance().getUser().getOrg_name();
                if (!TextUtils.isEmpty(orgName)) {
                    markText.append(":" + orgName);
                }
                markText.append("\n");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                markText.append(simpleDateFormat.format(new Date()));
                markText.append("\n");
                double longitude = LocationProvider.getInstance().getLongitude();
                double latitude = LocationProvider.getInstance().getLatitude();
                // Coordinates here stay in the decimal form returned by
                // PhoneUtils.formatCoordinate, without toDms, and there is no azimuth line.
                if (longitude != -1 && latitude != -1) {
                    markText.append(
                            PhoneUtils.formatCoordinate(longitude));
                    markText.append("，");
                    markText.append(
                            PhoneUtils.formatCoordinate(latitude));
                }
                String address = LocationProvider.getInstance().getAddress();
                // A newline always follows the coordinate line and another comes before a
                // non-empty address, so the address is set off by a blank line.
                markText.append("\n");
                if (!TextUtils.isEmpty(address)) {
                    markText.append("\n");
                    markText.append(address);
                }
                map.put(WatermarkKeys.TEXT, markText.toString());
                return map;
            }

            @Override
            public List<DataItem> getDataItems(String tableName) {
                return null;
            }
        });

    }


    /**
     * Needs the template already registered in FormTemplateManager under formId, as
     * parseAndOpenForm does. An unknown id shows an error toast and returns false; a null context
     * or empty id returns false with no message.
     */
    public static boolean startFormActivity(Context context, String formId, String jsonData, boolean isReadOnly,String actionOption) {
        if (context != null && !TextUtils.isEmpty(formId)) {
            FormTemplate formTemplate = FormTemplateManager.getInstance().getTemplate(formId);
            if (formTemplate == null) {
                ToastUtil.showError(context, formId + "表单不存在！");
                return false;
            }
            // 调用表单activity
            Intent intent = new Intent(context, XmFormActivity.class);
            // 表单id
            intent.putExtra("formId", formId);
            // 表单数据，String-json格式
            intent.putExtra("jsonData", jsonData);
            // 指定动作：add、update、query
            intent.putExtra("actionOption", actionOption);
            //只读模式
            intent.putExtra("jsonDataIsReadOnly", isReadOnly);
            // The extras carry formId, the JSON data, the action and the read-only flag to
            // XmFormActivity; true means only that the start was requested.
            context.startActivity(intent);
            return true;
        }
        return false;
    }

}
