/*
 * Collects the app's diagnostic files and uploads them as one zip. sendEmail copies system.db, the
 * per-phone zmn database and a zip of the data directory into the log folder, zips that folder,
 * then uploads the archive. When OBS is disabled it uploads synchronously through uploadAppLog's
 * multipart POST; otherwise it starts a background thread that puts the archive into an OBS
 * bucket. After a successful upload, both paths remove the copied files and the archive, and
 * delete log files not dated today. The copies must happen before the log folder is zipped, or
 * they would not be in the archive.
 */
package com.calvira.dradavo.error.uploadLog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvira.R;
import com.calvira.dradavo.cloudstorage.CloudConstant;
import com.calvira.dradavo.cloudstorage.OBSHandler;
import com.calvira.dradavo.utils.DataServiceUtils;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.NetworkUtils;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class EmailUtils {
    /**
     * Base address of the log server; uploadAppLog joins it with XH_SEND_LOG to form the POST URL.
     * Both fields are public and mutable, so any reassignment changes later uploads.
     */
    public static String ROOT_IP_PORT = "https://203.0.113.10";

    //巡护上传日志
    public static String XH_SEND_LOG = "/patrol/mobile/app/uploadAppLog";

    /****
     * 打包日志与数据并上传，无网络时返回false
     */
    public boolean sendEmail(final Context context) throws Exception {
        // Returns false with no file work when the network type is none or nothing is connected;
        // this is the only false result before an upload is attempted.
        if (NetworkUtils.getNetworkType()==  NetworkUtils.NetworkType.NETWORK_NO|| !NetworkUtils.isConnected()) {
            return false;
        }
        Logger.log("上传日志：createZipAndUpload");
        // Credentials and user fields are read once here and reused as form fields or key parts;
        // missing settings pass through unchanged.
        String token = AppSettings.getInstance().getString("token");
        String authId = context.getString(R.string.mapzone_id);
        String appId = context.getString(R.string.secondary_mapzone_id);
        String phoneNum = AppSettings.getInstance().getString("user_phone_num");
        String userId = AppSettings.getInstance().getString("user_id");
        String userName = AppSettings.getInstance().getString("user_name");

        // The log folder is both the zip source and the staging area for the database copies, so
        // everything placed here before the zip step ends up in the archive.
        String sourceLogDirectory = AppSettings.getInstance().getRootPath() + "/日志";
        //复制system.db至日志文件夹，再复制zmn.db
        String renwuPathDb = AppSettings.getInstance().getRootPath() + "/system.db";
        // Any previous copy is deleted first, so copyFile writes a fresh snapshot rather than
        // depending on how it treats an existing target.
        if (new File(renwuPathDb).exists()) {
            File downloadLogFile = new File(sourceLogDirectory + "/system.db");
            if (downloadLogFile.exists()) {
                downloadLogFile.delete();
            }
            DataServiceUtils.copyFile(renwuPathDb, sourceLogDirectory + "/system.db");
        }

        // The per-user database is named after the phone number, so it is only copied when a
        // number is stored; for phone 123 the file is zmn123.db.
        if (!TextUtils.isEmpty(phoneNum)) {
            String zmnPathDb = AppSettings.getInstance().getRootPath() + "/zmn" + phoneNum + ".db";
            if (new File(zmnPathDb).exists()) {
                File downloadLogFile = new File(sourceLogDirectory + "/zmn" + phoneNum + ".db");
                if (downloadLogFile.exists()) {
                    downloadLogFile.delete();
                }
                DataServiceUtils.copyFile(zmnPathDb, sourceLogDirectory + "/zmn" + phoneNum + ".db");
            }
        }
        String sourceDataDirectory = AppSettings.getInstance().getDataDir();
        String zipDataFilePath = AppSettings.getInstance().getRootPath() + "/数据.zip";

        //先删除
        File zipDataFile = new File(zipDataFilePath);
        // Deleting the old data zip first keeps a stale archive from being copied if zipping
        // fails; only a true result from Zip leads to the copy below.
        if (zipDataFile.exists()) {
            zipDataFile.delete();
        }
        boolean isZip = DataServiceUtils.Zip(sourceDataDirectory, AppSettings.getInstance().getRootPath() + "/数据.zip");
        if (isZip) {
            File zipFile = new File(AppSettings.getInstance().getRootPath() + "/数据.zip");
            if (zipFile.exists()) {
                File copyFile = new File(sourceLogDirectory + "/数据.zip");
                if (copyFile.exists()) {
                    copyFile.delete();
                }
                DataServiceUtils.copyFile(zipFile.getPath(), sourceLogDirectory + "/数据.zip");
            }
        }
        if (TextUtils.isEmpty(sourceLogDirectory)) {
            return true;
        }

        // The log archive sits beside the log folder under the root path, not inside it, so
        // zipping the folder does not include the archive itself.
        final String zipFilePath = AppSettings.getInstance().getRootPath() + "/日志.zip";
        File llm = new File(zipFilePath);
        if (llm.exists()) {
            llm.delete();
        }
        File filesToZip = new File(sourceLogDirectory);
        isZip = DataServiceUtils.Zip(filesToZip.getPath(), AppSettings.getInstance().getRootPath() + "/日志.zip");
        // If zipping fails, or the archive is missing afterwards, the method returns true without
        // uploading or cleaning up.
        if (!isZip) {
            return true;
        }
        llm = new File(AppSettings.getInstance().getRootPath() + "/日志.zip");
        if (!llm.exists()) {
            return true;
        }
        // nowTime gives a second-precision folder in the OBS key, so repeated uploads on one day
        // get distinct keys; dateTimeNow is both a key segment and the filter for old log files.
        final String nowTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        final String dateTimeNow = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Chooses the upload path: HTTP form upload when OBS is disabled, OBS put otherwise.
        if (!CloudConstant.enableobs) {
            String fromName = context.getString(R.string.app_name);
            File zipDirectory = filesToZip;
            File logZipFile = llm;
            // Blocks this thread until the server replies or fails; the archive is sent with the
            // fixed title and an empty adjunct name.
            boolean isupload = uploadAppLog(authId, fromName, phoneNum, logZipFile, token, userId, userName, "上传日志.zip", "", appId);
            if (isupload) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(context, "提交成功", Toast.LENGTH_LONG).show();
                    }
                });
                // Cleanup runs only after a confirmed success; on failure the copies and archive
                // stay for a later attempt.
                File downloadLogFile = new File(sourceLogDirectory + "/system.db");
                if (downloadLogFile.exists()) {
                    downloadLogFile.delete();
                }
                downloadLogFile = new File(sourceLogDirectory + "/zmn" + phoneNum + ".db");
                if (downloadLogFile.exists()) {
                    downloadLogFile.delete();
                }
                File downloadDataFile = new File(sourceLogDirectory + "/数据.zip");
                if (downloadDataFile.exists()) {
                    downloadDataFile.delete();
                }
                try {
                    logZipFile.delete();
                    //删除名称中不含当天日期的文件
                    if (zipDirectory.exists() && zipDirectory.isDirectory()) {
                        // Files are gathered into a list first, then deleted. A log named with
                        // today's yyyy-MM-dd string is kept, and any other name is removed,
                        // including leftovers without a date.
                        File[] files = zipDirectory.listFiles();
                        List<File> fils = new ArrayList<File>();
                        if (files != null) {
                            for (int i = 0; i < files.length; i++) {
                                File file = files[i];
                                if (!file.getName().contains(dateTimeNow)) {
                                    fils.add(file);
                                }
                            }
                            if (fils.size() > 0) {
                                for (File file : fils) {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Cleanup errors are only logged, so a partial cleanup does not change the
                    // returned result.
                    Logger.log("OBS Exception：" + e.getMessage());
                    e.printStackTrace();
                }
            }
            // In this branch the result is the server's success flag from uploadAppLog.
            return isupload;
        } else {
            // Each call builds a new handler from the constants in CloudConstant.
            OBSHandler obsHandler = new OBSHandler(CloudConstant.ACCESSKEYID, CloudConstant.ACCESSKEYSECRET, CloudConstant.ENDPOINT, CloudConstant.OBSBUCKETNAME);
            // Falls back to the segment xh when no secondary id is configured.
            String logFile = TextUtils.isEmpty(appId) ? "xh" : appId;
            // The key is mapzone id / app segment / log / phone / day / timestamp / archive name,
            // so objects group by user and day, each upload under its own timestamp.
            final String obsKeyHead = context.getString(R.string.mapzone_id) + "/" + logFile + "/log/" +
                    phoneNum + "/" + dateTimeNow + "/" + nowTime + "/";
            final File zipDirectory = filesToZip;
            final File logZipFile = llm;
            // The upload runs on a new thread, so sendEmail returns before the transfer starts;
            // the toast and cleanup happen only from the progress callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The object goes to the bucket named by OBSHLYLOGNAME, not the bucket passed
                    // to the handler, under the prefix built above.
                    PutObjectRequest request = new PutObjectRequest(CloudConstant.OBSHLYLOGNAME, obsKeyHead + logZipFile.getName());
                    try {
                        request.setFile(logZipFile);
                        request.setProgressListener(new ProgressListener() {
                            @Override
                            public void progressChanged(ProgressStatus status) {
                                // Null progress reports are ignored, so only real status values
                                // can trigger completion.
                                if (status == null) {
                                    return;
                                }
                                Logger.log("progressChanged  AverageSpeed:" + status.getAverageSpeed());
                                Logger.log("progressChanged  TransferPercentage:" + status.getTransferPercentage());
                                // Completion is recognised by the transfer percentage reaching
                                // 100; the toast, database cleanup and old-log pruning then run on
                                // the uploading thread, apart from the toast posted to the UI
                                // thread.
                                if (status.getTransferPercentage() >= 100) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(context, "提交成功", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    Logger.log("progressChanged  提交成功:");

                                    // Same cleanup as the HTTP branch: the staged database copies
                                    // and data zip are removed because they are recreated on each
                                    // call.
                                    File downloadLogFile = new File(sourceLogDirectory + "/system.db");
                                    if (downloadLogFile.exists()) {
                                        downloadLogFile.delete();
                                    }
                                    downloadLogFile = new File(sourceLogDirectory + "/zmn" + phoneNum + ".db");
                                    if (downloadLogFile.exists()) {
                                        downloadLogFile.delete();
                                    }
                                    File downloadDataFile = new File(sourceLogDirectory + "/数据.zip");
                                    if (downloadDataFile.exists()) {
                                        downloadDataFile.delete();
                                    }
                                    try {
                                        Logger.log("上传OBS完成");
                                        logZipFile.delete();
                                        //删除名称中不含当天日期的文件
                                        if (zipDirectory.exists() && zipDirectory.isDirectory()) {
                                            File[] files = zipDirectory.listFiles();
                                            List<File> fils = new ArrayList<File>();
                                            if (files != null) {
                                                for (int i = 0; i < files.length; i++) {
                                                    File file = files[i];
                                                    if (!file.getName().contains(dateTimeNow)) {
                                                        fils.add(file);
                                                    }
                                                }
                                                if (fils.size() > 0) {
                                                    for (File file : fils) {
                                                        if (file.exists()) {
                                                            file.delete();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.log("OBS Exception：" + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // Progress callbacks are requested about once per 1024 * 1024 bytes
                        // transferred.
                        request.setProgressInterval(1024 * 1024);
                        // A failed put is caught and only logged, so no cleanup runs and the
                        // caller is not told about it.
                        obsHandler.getObsClient().putObject(request);
                    } catch (Exception e) {
                        Logger.log("obsHandler.getObsClient().putObject(request)：" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).start();
            // True here means only that the upload thread was started, not that the transfer
            // succeeded.
            return true;
        }
    }

    /**
     * Returns today's date as yyyy-MM-dd, the same format sendEmail uses for dateTimeNow.
     */
    private String getdayNow() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /***
     * 巡护上传日志
     * @param authId //authId字段
     * @param fromName //上传的软件名称
     * @param phoneNumber //应用的用户电话号
     * @param file   //需要上传的文件
     * @param token //登陆令牌
     * @param userId //应用的用户ID
     * @param userName //应用的用户名称
     * @param fileTitle //logContent字段
     * @param plateCode  //adjunctName字段
     * @param appId      //appId字段
     * @return 服务端返回success为true时返回true
     */
    public boolean uploadAppLog(final String authId, final String fromName, final String phoneNumber, final File file, final String token, final String userId, final String userName, final String fileTitle, final String plateCode, final String appId) {
        // Stays false unless a 200 response carries a JSON success field that is true; every other
        // outcome, including exceptions, returns false.
        boolean isSuccessUpload = false;
        try {
            // Only the connect timeout is set, to 3000 ms; read and write timeouts keep OkHttp's
            // defaults.
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(3000,
                    TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();
            String url = ROOT_IP_PORT + XH_SEND_LOG;
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
            requestBuilder.setType(MultipartBody.FORM);
            // The file content is streamed as the part named file, under its own file name.
            final RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            requestBuilder.addFormDataPart("file", file.getName(), body);
            requestBuilder.addFormDataPart("authId", authId);
            requestBuilder.addFormDataPart("appName", fromName);
            requestBuilder.addFormDataPart("phoneNumber", phoneNumber);
            requestBuilder.addFormDataPart("token", token);
            requestBuilder.addFormDataPart("userId", userId);
            requestBuilder.addFormDataPart("userName", userName);
            requestBuilder.addFormDataPart("logContent", fileTitle);
            requestBuilder.addFormDataPart("adjunctName", plateCode);
            requestBuilder.addFormDataPart("appId", appId);

            Request request = new Request.Builder().
                    url(url)
                    .post(requestBuilder.build())
                    .build();
            // execute blocks until the response headers arrive; network errors throw and end in
            // the catch below with false.
            Response response = client.newCall(request).execute();
            try {
            int code = response.code();
            Logger.log("日志上传code：" + code);
            // Only status 200 is inspected; other codes are logged as failures without reading the
            // body.
            if (code == 200) {
                String responseStr = response.body().string();
                Logger.log("uploadAppLog response.body().string():" + responseStr);

                // A body that is not valid JSON throws here and leaves the result false.
                JSONObject json = new JSONObject(responseStr);
                if (json.has("success")) {
                    // The cast needs success to be a JSON boolean; a string such as "true" throws
                    // ClassCastException, which is caught, so the result stays false.
                    isSuccessUpload = (Boolean) json.get("success");
                    if (isSuccessUpload) {
                        Logger.log("uploadAppLog 日志上传成功" + file.getName());
                    } else {
                        Logger.log("uploadAppLog 日志上传失败" + file.getName());
                    }
                } else {
                    Logger.log("uploadAppLog 日志上传失败" + file.getName());
                }
            } else {
                //上传失败
                Logger.log("uploadAppLog 日志上传失败" + file.getName());
            }
            } finally {
                // Closing in finally releases the connection even when reading or parsing the body
                // throws.
                response.close();
            }
        } catch (Exception e) {
            // Exceptions are only printed, so callers see a plain false without the cause.
            e.printStackTrace();
        }
        return isSuccessUpload;
    }

}
