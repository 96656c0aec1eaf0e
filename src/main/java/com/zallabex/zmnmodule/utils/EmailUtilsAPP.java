/*
 * Handles local log housekeeping and device reports. uploadAppLog runs on a new thread and first
 * trims the log folder under the app root. It deletes the oldest entries beyond 20, then removes
 * the oldest files until the total size fits the logFileSize limit. After that it uploads device
 * and app info when the version stored for the last login phone is missing or differs from the app
 * version code. uploaAppInfo gathers user, device and build fields, and on success stores the
 * current version code so later runs skip the upload. getNetType classifies the connection, and
 * createZipAndUpload hands off to EmailUtils.sendEmail.
 */
package com.zallabex.zmnmodule.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.error.uploadLog.EmailUtils;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.mzauthorization.DeviceUidFactory;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.utils.net.ZmnBusinessForRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EmailUtilsAPP {
    /**
     * Sent as the exception_info field by uploaAppInfo. It is static, so whatever value was last
     * assigned anywhere is the one uploaded.
     */
    public static String exInfo = "";

    private String getTimeNow() {
        // hh is the 12-hour field with no AM/PM marker, so 15:04:05 and 03:04:05 both format as
        // 030405.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hhmmss");
        Date now = new Date();
        String timeNow = sdf.format(now);
        return timeNow;
    }

    /**
     * Static copy of the last result from getNetType. It starts at 1 until getNetType is first
     * called.
     */
    static int netType = 1;


    ////判断网络连接类型
    public static int getNetType(Context context) {
        // Returns 0 when there is no active network, 1 for Wi-Fi, and 2 for any other connection
        // type.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connMgr.getActiveNetworkInfo();
        if (connMgr == null || mNetworkInfo == null) {
            netType = 0;            //没有网络
        } else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = 1;            //wifi
        } else {
            netType = 2;              //移动网络
        }
        return netType;
    }


    /**
     * 清理日志文件夹，并在版本变化时上传手机信息
     *
     * @param context
     */
    public void uploadAppLog(final Context context) {

        Log.e("fileName", "uploadAppLog");
        // The caller returns at once. Every exception inside the thread is caught and printed, so
        // failures never reach the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    //先检查日志文件夹中文件是否在20个以下，如果大于20个，按照先进先出的规则删除其中的超出的文件
                    String logPath = AppSettings.getInstance().getRootPath() + "/日志";
                    File logDir = new File(logPath);
                    File[] temp;
                    if (logDir.exists() && logDir.isDirectory()) {
                        temp = logDir.listFiles();
                        // Arrays.asList wraps the listed array, so sorting reorders it in place.
                        // The count includes subdirectories as well as files.
                        List<File> fileList = Arrays.asList(temp);
                        if (fileList.size() > 20) {
                            // Sorts oldest first by last-modified time.
                            Collections.sort(fileList, new Comparator<File>() {
                                @Override
                                public int compare(File f1, File f2) {
                                    return Long.compare(f1.lastModified(), f2.lastModified());
                                }
                            });
                            ArrayList<File> ReadyToDelete = new ArrayList<>();
                            // With 25 entries, indices 0 to 4 are deleted, which are the five
                            // oldest, leaving 20.
                            for (int i = 0; i < (fileList.size() - 20); i++) {
                                ReadyToDelete.add(fileList.get(i));
                            }
                            for (File fileReadyToDelete : ReadyToDelete) {
                                fileReadyToDelete.delete();
                            }
                        }

                        // The size pass lists the directory afresh inside deleteFileForLength, so
                        // it sees the result of the count-based deletions.
                        logDir = new File(logPath);
                        // The limit is logFileSize times 1024 and is compared against
                        // File.length() values; for example, 500 gives a limit of 512000.
                        deleteFileForLength(logDir, logPath, XhAppConfiguration.FunctionParameter.logFileSize * 1024);
                    }


                    SharedPreferences xhPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    Logger.log("上传信息：xhPreferences");
                    String lastSaveLoginPhone = xhPreferences.getString("last_login_phone", "");
                    //版本检测
                    String version = AppSettings.getInstance().getString(context.getString(R.string.app_name) + "版本" + lastSaveLoginPhone, "");
                    Logger.log("上传信息：" + version);

                    // An empty value means nothing was reported for this phone yet, so the upload
                    // always happens.
                    if (TextUtils.isEmpty(version)) {
                        Logger.log("上传信息：TextUtils.isEmpty(name版本)");
                        //上传手机信息
                        uploaAppInfo(context);
                    } else {
                        String app_version = context.getResources().getString(R.string.app_version_code);
                        Logger.log("上传信息：" + app_version);
                        // If the version code resource is empty, nothing is uploaded even when a
                        // stored version exists.
                        if (!TextUtils.isEmpty(app_version)) {
                            if (!version.equals(app_version)) {
                                //上传手机信息
                                uploaAppInfo(context);
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }).start();
    }




    /**
     * 根据大小删除文件夹下的超出的文件
     *
     * @param filenameTemp 按大小计算的文件夹
     * @param path         文件夹路径
     * @param filesize     文件夹大小
     */
    private void deleteFileForLength(File filenameTemp, String path, int filesize) {
        // Only plain files count toward the total. Subdirectories are passed to File.delete(),
        // which removes only empty ones, and are left out of the sum.
        long allFilesSize = 0;
        if (filenameTemp.isDirectory()) {
            final File[] files = filenameTemp.listFiles();
            for (File file : files) {
                //删除子文件夹，累计文件大小
                if (file.isDirectory()) {
                    file.delete();
                } else {
                    allFilesSize = allFilesSize + file.length();
                }
            }
            if (allFilesSize <= filesize) {
                return;
            } else {
                List<File> fileList = Arrays.asList(files);
                // Orders files oldest first. The comparator never returns 0, so files with equal
                // times keep no fixed order.
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        if (f1.lastModified() > f2.lastModified()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                });

                // Deletes from the oldest file until the total fits. With a limit of 100 and files
                // of 40, 40 and 40 bytes (120 total), the first deletion leaves 80 and the loop
                // stops.
                for (File file : fileList) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    if (allFilesSize > filesize) {
                        // The length is subtracted whether or not the delete succeeds.
                        allFilesSize = allFilesSize - file.length();
                        file.delete();
                    } else {
                        break;
                    }
                }


            }

        }

    }

    /**
     * 上传手机信息
     *
     * @param context
     */
    private boolean uploaAppInfo(Context context) {

        Logger.log("上传信息：uploaAppInfo");
        // The token comes from the current session and is sent with the upload.
        String accessToken = UserSession.getInstance().getToken();
        Logger.log("上传信息：uploaAppInfo");

        // Both identifiers are read from string resources and sent as the first two upload fields.
        String mzcode = context.getString(R.string.mapzone_id);
        String mPwd = context.getString(R.string.secondary_mapzone_id);

        SharedPreferences xhPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Logger.log("上传信息：xhPreferences");
        String lastSaveLoginPhone = xhPreferences.getString("last_login_phone", "");


        Logger.log("上传信息：uploaAppInfo" + lastSaveLoginPhone);

        XhUser xhUser = UserSession.getInstance().getUser();
        Logger.log("上传信息：xhUser");
        String user_id = xhUser.getUser_id();
        String real_name = xhUser.getReal_name();
        // getUUID pads short identifiers to 20 characters.
        String deviceId = getUUID(context);
        Logger.log("上传信息：deviceId->"+deviceId);
        String model = android.os.Build.MODEL;

        String brand = android.os.Build.BRAND;
        // The IMEI field is always sent as an empty string.
        String id_IMEI = "";


        String os_version = android.os.Build.VERSION.RELEASE;
        String api_version = Build.VERSION.SDK_INT + "";
        // The value sent in the app_name field is the app_version_code resource.
        String app_name = context.getResources().getString(R.string.app_version_code);
        String exception_info = EmailUtilsAPP.exInfo;
        // This runs synchronously on the calling thread, which is the background thread when
        // called from uploadAppLog, and its boolean result decides the return value.
        if (new ZmnBusinessForRequest().uploadAppInfo(mzcode, mPwd,
                user_id, lastSaveLoginPhone, real_name, deviceId, model, brand, id_IMEI, os_version, api_version, app_name,
                exception_info, accessToken
        )) {
            // Writes the same key that uploadAppLog reads, so later runs skip the upload until the
            // version code changes or another phone logs in.
            AppSettings.getInstance().putString(context.getString(R.string.app_name) + "版本" + lastSaveLoginPhone, context.getResources().getString(R.string.app_version_code));
            return true;
        } else {
            return false;
        }
    }


    /**
     * 发送之前先制作zip压缩包
     */
    public boolean createZipAndUpload(Context activity) {
        // Returns sendEmail's result; any exception is printed and turns into false.
        try {
            EmailUtils emailUtils = new EmailUtils();
            return emailUtils.sendEmail(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /*获取UUID*/
    private String getUUID(Context context) {
        String devIDShort = "";
        DeviceUidFactory deviceUidFactory = new DeviceUidFactory(context);
        // init() runs before getUuid() is read.
        deviceUidFactory.init();
        devIDShort = deviceUidFactory.getUuid();

        // Falls back to the value from getThisDiviceInfo().getAndroidId() when no UUID was
        // produced.
        if (devIDShort == null || TextUtils.isEmpty(devIDShort)) {
            devIDShort = deviceUidFactory.getThisDiviceInfo().getAndroidId();
        }

        if (!TextUtils.isEmpty(devIDShort)) {
            // Pads with 'x' to at least 20 characters; a 16-character id gets four 'x'. Longer ids
            // are kept as they are, and an empty result stays empty.
            if (devIDShort.length() < 20) {
                int length = 20 - devIDShort.length();
                StringBuffer app = new StringBuffer();
                app.append(devIDShort);
                for (int i = 0; i < length; i++) {
                    app.append("x");
                }
                devIDShort = app.toString();
            }
        }
        return devIDShort;
    }



}
