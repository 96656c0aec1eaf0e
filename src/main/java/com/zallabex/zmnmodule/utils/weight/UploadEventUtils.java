/*
 * Uploads one business record, attachments first and then its JSON text, on a single background
 * thread, and logs in first when no user token is stored. Attachments come from the record's
 * "ADJUNCT" JSON array and go either to the app server or to OBS storage, depending on
 * CloudConstant.enableobs. An UploadStatusBean counts handled attachments against the total; when
 * the two are equal, uploadText sends the record text. Each attachment that succeeds gets
 * updateStatus=1 in the JSON, saved to BusinessDatabase, so a later run skips it. onDataHttpResult
 * ends each path: it stores the status and notifies the listener and every registered
 * WriteDatebaseFinish.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.cloudstorage.CloudConstant;
import com.calvira.dradavo.cloudstorage.OBSHandler;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.obs.services.model.PutObjectResult;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.log.date.DateUtils;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.utils.net.ZmnBusinessForRequest;
import com.zallabex.zmnmodule.util.CodecUtils;
import com.zallabex.zmnmodule.util.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadEventUtils {

    /**
     * Created on the first getInstance call; the listener stored on it is shared by every caller,
     * including the static result methods that read it back through getInstance().
     */
    private static UploadEventUtils instance = null;
    /**
     * Static single-thread executor, so records queued through uploadEvent upload one at a time,
     * in the order they were submitted.
     */
    private static ExecutorService executorService;
    private UploadEventListener uploadEventListener;

    public static UploadEventUtils getInstance() {
        if (instance == null) {
            instance = new UploadEventUtils();
        }
        return instance;
    }

    private UploadEventUtils() {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * 上传数据
     *
     * @param businessContentBean
     */
    public void uploadEvent(final BusinessContentBean businessContentBean) {
        // uploadEvent returns at once; the login check and all uploads run on the executor thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                uploadPicAndText(businessContentBean);
            }
        });
    }

    /**
     * 上传数据
     *
     * @param businessContentBean
     */
    private void uploadPicAndText(final BusinessContentBean businessContentBean) {
        // A null or empty token triggers an online login first, and the upload continues only from
        // the login callback.
        String userToken = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(userToken)) {
            Log.i(PhoneUtils.defaultValue, "用户登录失败，请先登录！");
            //未登录，先进行在线登录
            LoginManager backOnLineLogin = new LoginManager();
            backOnLineLogin.setCallback(new LoginManager.LoginCallback() {
                @Override
                public void onResult(int isSuccess, String message) {
                    // Only 1 counts as a successful login. On failure the listener gets "-1"
                    // directly, without onDataHttpResult, so the record status is not saved and
                    // the UPLOADINGDATA marker is not cleared on this path.
                    if (isSuccess != 1) {//登录失败
                        if (getInstance().getUploadEventListener() != null) {
                            getInstance().getUploadEventListener().uploadEventHttpResult("-1", "用户登录失败，请先登录！");
                        }
                    } else {
                        //登录成功 后继续数据上传
                        uploadData(businessContentBean);
                    }
                }
            });
            backOnLineLogin.login();
        } else { //已经登录成功
            uploadData(businessContentBean);
        }

    }


    /**
     * Public and callable directly, which skips both the token check and the executor queue.
     */
    public void uploadData(final BusinessContentBean businessContentBean) {
        try {
            String userToken = UserSession.getInstance().getToken();
            Log.i("doService", "上传事件：" + businessContentBean.getBnusinessJson());
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "上传事件：" + businessContentBean.getBnusinessJson());
            // The record text must parse as JSON; a parse error falls to the catch below and is
            // reported as "-1" with the exception message.
            JSONObject jsonObject = new JSONObject(businessContentBean.getBnusinessJson());
            UploadStatusBean uploadStatusBean = new UploadStatusBean();
            // With no ADJUNCT key, only the text is sent; adjunctTotal and the count both stay 0,
            // so isSuccess() is true and the final state is "1" if the server accepts the text.
            if (!jsonObject.has("ADJUNCT")) {
                uploadText(businessContentBean, uploadStatusBean);
                return;
            }

            String adjuncts = jsonObject.getString("ADJUNCT");
            // ADJUNCT holds the array as a JSON string, not as a nested array, which is why every
            // write-back below stores jsonArray.toString().
            JSONArray jsonArray = new JSONArray(adjuncts);
            uploadStatusBean.adjunctTotal = jsonArray.length();

            OBSHandler handle = new OBSHandler(CloudConstant.ACCESSKEYID, CloudConstant.ACCESSKEYSECRET, CloudConstant.ENDPOINT, CloudConstant.OBSBUCKETNAME);
            //上传文件
            Log.d("TAGT", "附件数量adjunctTotal:" + uploadStatusBean.adjunctTotal);
            Date date = new Date();
            // The first six characters of the yyyyMMdd string, year and month, become the month
            // folder, so objects are grouped by month and then by day.
            String yyyyMMdd = DateUtils.formatTime(date.getTime(), "yyyyMMdd");
            String yyyyMM = yyyyMMdd.substring(0, 6);
            Log.i("uploadData", "yyyyMM：" + yyyyMM);
            Log.i("uploadData", "yyyyMMdd：" + yyyyMMdd);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                if (jo == null) {
                    continue;
                }

                // Any nonzero updateStatus marks an attachment uploaded in an earlier run; it
                // counts as handled without a new upload.
                if (jo.has("updateStatus") && jo.getInt("updateStatus") != 0) {//标示已经上传过 无需再上传过
                    uploadStatusBean.uploadAdjunctCount++;

                    // With OBS on, the text upload starts inside the loop once the count reaches
                    // the total. For example, with two attachments both already uploaded, it runs
                    // after the second one. With OBS off, the text is sent after the loop instead.
                    if (CloudConstant.enableobs && uploadStatusBean.isSuccess()) {//所有的附件都上传成功开始上传文本信息
                        uploadText(businessContentBean, uploadStatusBean);
                    }
                    Log.d("TAGT", "附件上传成功，无须重复上传:" + uploadStatusBean.uploadAdjunctCount);
                    continue;
                }
                final String sourcePath = jo.getString("sourcePath");
                File sourceFile = new File(sourcePath);
                // A missing source file still counts as handled, so isSuccess() can be true even
                // with files missing; its index is recorded so uploadText removes that entry from
                // the JSON before sending.
                if (!sourceFile.exists()) {
                    //原始文件不存在
                    uploadStatusBean.noexistslist.add(i);

                    Log.d("TAGT", "附件new File(sourcePath).exists():" + uploadStatusBean.uploadAdjunctCount);
                    uploadStatusBean.uploadAdjunctCount++;

                    //如果所有附件上传成功  开始上传文本信息
                    if (CloudConstant.enableobs && uploadStatusBean.isSuccess()) {
                        uploadText(businessContentBean, uploadStatusBean);
                    }
                    continue;
                }
                // fileType 1 is picture, 2 voice and 3 video; any other value leaves prefix empty,
                // so the object key is just the file name.
                final int type = jo.getInt("fileType");
                //上传到自己的服务器或着obs
                if (!CloudConstant.enableobs) {//上传到服务器
                    if (!CloudConstant.enableobs) {
                        // The server upload is synchronous and returns Base64 text that decodes to
                        // "0" on success. An empty or non-"0" result leaves the count short, so
                        // the final state becomes "-1".
                        String uploadResult = new ZmnBusinessForRequest().uploadAdjunctFileExecute(userToken, businessContentBean.getBnusinessUid(), "" + type, sourcePath, null);
                        if (TextUtils.isEmpty(uploadResult) || uploadResult.length() == 0) {
                            Log.d(PhoneUtils.defaultValue, "附件上传失败，path=" + sourcePath);
                            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "附件上传失败，path=" + sourcePath);
                        } else {
                            String resultCode = CodecUtils.decodeBase64(uploadResult);
                            Log.d(PhoneUtils.defaultValue, "2222附件上传成功，返回结果：" + resultCode);
                            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "附件上传成功，返回结果：" + resultCode);
                            if ("0".equalsIgnoreCase(resultCode)) {
                                //更新文件状态 成功
                                jo.put("updateStatus", 1);
                                // The changed element is written back into the array, the array is
                                // serialized back into ADJUNCT, and the record is saved, so the
                                // success survives a later retry.
                                jsonArray.put(i, jo);
                                jsonObject.put("ADJUNCT", jsonArray.toString());
                                //上传成功将文件状态写入数据库
                                businessContentBean.setBnusinessJson(jsonObject.toString());
                                BusinessDatabase.getInstance().getContentDao().save(businessContentBean.getBnusinessUid(), businessContentBean);

                                uploadStatusBean.uploadAdjunctCount++;
                            }
                        }
                    }
                } else {
                    //上传到obs
                    String prefix = "";
                    String folderFile = "";
                    if (type == 1) {//图片
                        folderFile = "picture";
                        prefix = CloudConstant.OBSFILEPATH + "/" + businessContentBean.getBnusinessKey() + "/" + folderFile + "/original/" + yyyyMM + "/" + yyyyMMdd + "/";
                    } else if (type == 2) {//音频
                        folderFile = "voice";
                        prefix = CloudConstant.OBSFILEPATH + "/" + businessContentBean.getBnusinessKey() + "/" + folderFile + "/original/" + yyyyMM + "/" + yyyyMMdd + "/";
                    } else if (type == 3) {//视频
                        folderFile = "video";
                        prefix = CloudConstant.OBSFILEPATH + "/" + businessContentBean.getBnusinessKey() + "/" + folderFile + "/original/" + yyyyMM + "/" + yyyyMMdd + "/";
                    }
                    // The loop index is copied into a final variable so the asynchronous callback
                    // updates the right array element.
                    final int index = i;
                    // Success needs HTTP code "200" and a JSON body whose "status" reads "1";
                    // every other outcome calls uploadFailure, so each failed attachment reports
                    // "-1" separately.
                    ResponseCallback mzNetExpandListener = new ResponseCallback() {
                        @Override
                        public void onSuccess(String code, String data) {
                            String msg = data;
                            if (msg == null)
                                msg = "";
                            Log.d("onActionResponse", "onActionResponse返回结果：" + msg + "    code:" + code);
                            if (code.equalsIgnoreCase("200")) {
                                try {
                                    if (!TextUtils.isEmpty(msg)) {
                                        JSONObject responseObject = new JSONObject(msg);
                                        if (responseObject.has("status")) {
                                            if (("" + responseObject.get("status")).equalsIgnoreCase("1")) {
                                                Log.d(PhoneUtils.defaultValue, uploadStatusBean.uploadAdjunctCount + "=uploadAdjunctCount附件上传成功，返回结果：" + msg);
                                                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "附件上传成功，返回结果：" + msg);
                                                //更新文件状态 成功
                                                jo.put("updateStatus", 1);
                                                jsonArray.put(index, jo);
                                                jsonObject.put("ADJUNCT", jsonArray.toString());
                                                //上传成功将文件状态写入数据库
                                                businessContentBean.setBnusinessJson(jsonObject.toString());
                                                BusinessDatabase.getInstance().getContentDao().save(businessContentBean.getBnusinessUid(), businessContentBean);

                                                // The count rises in the callback, so the attachment
                                                // whose response brings it to the total is the one
                                                // that starts the text upload.
                                                uploadStatusBean.uploadAdjunctCount++;
                                                if (uploadStatusBean.isSuccess()) {//所有的附件都上传成功开始上传文本信息
                                                    uploadText(businessContentBean, uploadStatusBean);
                                                }

                                            } else {
                                                uploadFailure(businessContentBean);
                                                Log.d(PhoneUtils.defaultValue, "附件上传失败，path=" + sourcePath + "   服务返回信息 " + msg);
                                                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "附件上传失败，path=" + sourcePath + "   服务返回信息 " + msg);
                                            }
                                        } else {
                                            uploadFailure(businessContentBean);
                                            Log.d(PhoneUtils.defaultValue, "附件上传失败，path=" + sourcePath + "  服务返回信息 " + msg);
                                            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "附件上传失败，path=" + sourcePath + "  服务返回信息 " + msg);

                                        }
                                    } else {
                                        uploadFailure(businessContentBean);
                                        Log.d(PhoneUtils.defaultValue, "附件上传失败，path=" + sourcePath + "  服务返回信息 " + msg);
                                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "附件上传失败，path=" + sourcePath + "  服务返回信息 " + msg);
                                    }
                                } catch (JSONException e) {
                                    uploadFailure(businessContentBean);
                                    e.printStackTrace();
                                }
                            } else {
                                uploadFailure(businessContentBean);
                                Log.d(PhoneUtils.defaultValue, "附件上传失败，path=" + sourcePath + "  服务返回信息 " + msg);
                                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "附件上传失败，path=" + sourcePath + "  服务返回信息 " + msg);
                            }
                        }

                        @Override
                        public void onFailure(String info) {
                            uploadFailure(businessContentBean);
                        }

                        @Override
                        public void onActionResponse(String data) throws IOException {

                        }
                    };
                    // The file goes to the bucket first under prefix plus file name; the put
                    // result is then sent to the server, which answers through the callback above.
                    PutObjectResult putObjectRsult = handle.putLocalFile(CloudConstant.OBSBUCKETNAME, prefix + sourceFile.getName(), sourceFile);
                    new ZmnBusinessForRequest().obsUploadAdjunctFileExecute(userToken, businessContentBean.getBnusinessUid(), type + "", putObjectRsult, mzNetExpandListener);

                }
            }
            // With server uploads, the text is always sent once the loop ends; with OBS, only for
            // an empty array, because otherwise the loop or the callbacks trigger it.
            if (!CloudConstant.enableobs || jsonArray.length() == 0){
                uploadText(businessContentBean,uploadStatusBean);
            }

        } catch (Exception e) {
            e.printStackTrace();
            onDataHttpResult(businessContentBean, "-1", e.getMessage());
        }
    }

    /**
     * Shared failure report for every OBS attachment failure path.
     */
    private static void uploadFailure(BusinessContentBean businessContentBean) {
        onDataHttpResult(businessContentBean, "-1", "附件上传失败,请稍后重试");

    }

    /**
     * 上传文本信息数据
     *
     * @param businessContentBean
     */
    private void uploadText(final BusinessContentBean businessContentBean, UploadStatusBean uploadStatusBean) {

        // Read before the text is sent: even when the server accepts the text, the final state is
        // "1" only if every attachment counted as handled at this moment.
        final boolean unloadAdjunctStatus = uploadStatusBean.isSuccess(); // 附件是否上传成功
        Log.d(PhoneUtils.defaultValue, "unloadAdjunctStatus:" + unloadAdjunctStatus + "  uid: " + businessContentBean.getBnusinessUid());
        Log.d(PhoneUtils.defaultValue, "附件adjunctTotal:" + uploadStatusBean.adjunctTotal + "  ，uploadAdjunctCount: " + uploadStatusBean.uploadAdjunctCount);

        //剔除不存在的文件
        if (uploadStatusBean.noexistslist.size() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(businessContentBean.getBnusinessJson());
                if (jsonObject.has("ADJUNCT")) {
                    String adjuncts = jsonObject.getString("ADJUNCT");
                    JSONArray jsonArray = new JSONArray(adjuncts);
                    for (int r = uploadStatusBean.noexistslist.size() - 1; r > -1; r--) {
                        int aa = uploadStatusBean.noexistslist.get(r);
                        if (jsonArray.length() > aa) {
                            jsonArray.remove(aa);
                        }
                    }
                    jsonObject.put("ADJUNCT", jsonArray.toString());
                    // The trimmed JSON is only set on the bean here; onDataHttpResult saves it
                    // later.
                    businessContentBean.setBnusinessJson(jsonObject.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The int return value is checked below: 0 means the request was not sent.
        int test = new ZmnBusinessForRequest().uploadBusinessJson(businessContentBean.getBusinessStatus().getCurrentAction(), businessContentBean.getBnusinessKey(), businessContentBean.getBnusinessJson(), businessContentBean.getBnusinessUid(), null, new ResponseCallback() {
            @Override
            public void onActionResponse(String code) throws IOException {

            }

            @Override
            public void onSuccess(String code, String data) {
                // Only code "0" produces a result report here; any other code in onSuccess reports
                // nothing.
                if ("0".equalsIgnoreCase(code)) {
                    Log.d(PhoneUtils.defaultValue, "附件unloadAdjunctStatus2:" + unloadAdjunctStatus + "  uid2: " + businessContentBean.getBnusinessUid());
                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "unloadAdjunctStatus2:" + unloadAdjunctStatus + "  uid2: " + businessContentBean.getBnusinessUid());
                    String state = "-1";
                    String shorMessage = unloadAdjunctStatus ? "上传成功" : "附件上传失败";
                    if (unloadAdjunctStatus) { //所有附件上传成功
                        state = "1";
                    }
                    onDataHttpResult(businessContentBean, state, shorMessage);
                    Log.d(PhoneUtils.defaultValue, "附件事件更新成功:" + code + ",----." + data + ",businessStatus:" + state);
                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "事件更新成功:" + code + ",----." + data);
                }
            }

            @Override
            public void onFailure(String info) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "事件更新失败:" + info);
                onDataHttpResult(businessContentBean, "-1", info);
            }

        });

        // A 0 return is reported as a text upload failure on top of whatever the callback may
        // report.
        if (test == 0) {
            onDataHttpResult(businessContentBean, "-1", "文本上传失败");
        }

    }


    /**
     * Converts bytes to megabytes with two decimals: 1572864 bytes gives 1.5 and then "1.50".
     * Under 1 MB the "#.00" pattern drops the leading zero, so 524288 bytes gives ".50". An empty
     * file returns "0".
     */
    public static String getFileMbSize(File file) {
        long size = file.length();
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) {
            return "0";
        }
        return df.format(size / 1048576.0);
    }

    /**
     * A new tally is made for each uploadData call and shared with that call's OBS callbacks;
     * handled counts uploaded, previously uploaded and missing attachments alike.
     */
    public class UploadStatusBean {

        public int uploadAdjunctCount = 0;
        public int adjunctTotal = 0;
        public ArrayList<Integer> noexistslist = new ArrayList<>();

        /**
         * Exact equality: a short count, or an empty attachment array where both values are 0,
         * decides the result.
         */
        public boolean isSuccess() {
            return uploadAdjunctCount == adjunctTotal;

        }
    }

    /**
     * 上传数据后返回结果
     * businessStatus   1 成功   -1 失败
     *
     * @param message
     */
    private static void onDataHttpResult(BusinessContentBean businessContentBean, String businessStatus, String message) {
        // Clears the UPLOADINGDATA setting by storing an empty string.
        AppSettings.getInstance().putString("UPLOADINGDATA", "");//清空正在上传的数据标记
        //更新上传状态，同步到本地数据库
        businessContentBean.getBusinessStatus().setAddStatus(businessStatus);
        businessContentBean.setUploadLoadStatus(businessContentBean.getBusinessStatus().getStatusString());
        BusinessDatabase.getInstance().getContentDao().save(businessContentBean.getBnusinessUid(), businessContentBean);

        UploadEventListener uploadEventListener = getInstance().getUploadEventListener();
        if (uploadEventListener != null) {
            uploadEventListener.uploadEventHttpResult(businessStatus, message);
        }
        // A registered callback is called after every upload result until its owner takes it off
        // the list (AdminEventLineFragment does when it is destroyed).
        if (writeDatebaseFinishs.size() > 0) {
            for (WriteDatebaseFinish finish : writeDatebaseFinishs) {
                if (finish != null) {
                    finish.uplodAndWriteFinish();
                }
            }
        }
    }


    /**
     * isSuccess carries the string "1" for success or "-1" for failure, not a boolean.
     */
    public interface UploadEventListener {
        public void uploadEventHttpResult(String isSuccess, String message);
    }

    public void setUploadEventListener(UploadEventListener uploadEventListener) {
        this.uploadEventListener = uploadEventListener;
    }

    public UploadEventListener getUploadEventListener() {
        return uploadEventListener;
    }


    /**
     * Static and public, so registrations outlive any single upload and owners can remove their
     * own entries.
     */
    public static ArrayList<WriteDatebaseFinish> writeDatebaseFinishs = new ArrayList<>();

    /**
     * Adds rather than replaces; the contains check skips a callback that is already registered,
     * so each one is called once per result.
     */
    public void setWriteDatebaseFinish(WriteDatebaseFinish writeDatebaseFinish) {
        if (!writeDatebaseFinishs.contains(writeDatebaseFinish)) {
            writeDatebaseFinishs.add(writeDatebaseFinish);
        }
    }

    public interface WriteDatebaseFinish {
        public void uplodAndWriteFinish();
    }
}
