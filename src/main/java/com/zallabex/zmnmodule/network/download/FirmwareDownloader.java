/*
 * Downloads a file over HTTP with Retrofit, saves it to local storage and reports through a
 * DownloadListener. downloadFile builds a client on the fixed base URL and enqueues the request. A
 * 200 response body is streamed to disk by writeToFile on a thread from the shared cached pool,
 * which calls onStart, onProgress and then onSuccess or onFailure. downloadVersionInfo uses this
 * to fetch version.txt, then reads and parses it on the UI thread, stores the version and file
 * name in BlueToothStateManage and signals a VersionCallback.
 */
package com.zallabex.zmnmodule.network.download;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.network.ApiManage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FirmwareDownloader {

    public static String BASE_URL = "https://www.download-server.example/";
    /**
     * Local destination of the version file, under the root path from AppSettings; it is computed
     * once, when the class loads.
     */
    private static String VERSION_URL = AppSettings.getInstance().getRootPath() + "/巡护卡固件信息/version.txt";
    private static int BUFFER_SIZE = 8192;
    /**
     * Retrofit delivers response callbacks on this pool rather than the main thread, so file
     * writing and every listener call it triggers run off the UI thread.
     */
    private static final Executor CALLBACK_EXECUTOR = Executors.newCachedThreadPool();

    private static void writeBody(String filePath, Response<ResponseBody> response, DownloadListener downloadListener) {
        // The body is streamed straight to disk; contentLength can be -1 when the server sends no
        // length, and writeToFile then reports no progress.
        writeToFile(new File(filePath), response.body().byteStream(), response.body().contentLength(), downloadListener);
    }

    public static void downloadFile(String url, String filePath, final DownloadListener downloadListener) {

        // A new Retrofit client is built on each call, and url is resolved against BASE_URL.
        ApiManage api = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .callbackExecutor(CALLBACK_EXECUTOR)
                .build()
                .create(ApiManage.class);

        api.download(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // goes to onFailure with the code appended to the message.
                if (response.code() == 200) {
                    writeBody(filePath, response, downloadListener);
                } else {
                    downloadListener.onFailure("固件下载失败，服务器错误：" + response.code());
                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "固件下载失败，服务器错误" + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                downloadListener.onFailure("固件下载失败");
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "固件下载失败");
            }
        });

    }

    /**
     * 下载固件信息文件（version.txt）
     *
     */
    public static void downloadVersionInfo(final Activity activity, final VersionCallback callback) {
        // This listener runs on the callback pool; anything that touches the activity or the
        // VersionCallback is posted to the UI thread with runOnUiThread.
        downloadFile("/files/patrolcard/version.txt", VERSION_URL, new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                Log.i("download", "onProgress: "+progress);
            }

            @Override
            public void onSuccess(String path) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "下载固件信息文件完成");
                // The file is read and parsed on the UI thread, so the VersionCallback always
                // fires on the UI thread, on failure as well as on success.
                activity.runOnUiThread(() -> {
                    String versionTxt = readFile(path);
                    // readFile returns an empty string when the file cannot be read, and that case
                    // ends in onFailure2.
                    if (!TextUtils.isEmpty(versionTxt)) {
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "下载固件信息文件读取成功" + versionTxt);
                        JSONObject jsonObject = null;
                        try {
                            // The text must be a JSON object with keys version and fileName; a
                            // missing key throws JSONException and leads to onFailure2 without
                            // touching the state manager.
                            jsonObject = new JSONObject(versionTxt);
                            String version = jsonObject.getString("version");
                            String fileName = jsonObject.getString("fileName");
                            // The file name and version are stored before onSuccess fires, so they
                            // are already set when the callback runs.
                            BlueToothStateManage.getBlueToothStateManage().setOtaFileName(fileName);
                            BlueToothStateManage.getBlueToothStateManage().setNewVersion(version);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure2();
                            }
                        }
                    } else if (callback != null) {
                        callback.onFailure2();
                    }
                });
            }

            @Override
            public void onStart() {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始下载固件信息文件");
            }

            @Override
            public void onFailure(String exception) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "下载固件信息文件失败" + exception);

                activity.runOnUiThread(() -> {
                    if (callback != null) {
                        callback.onFailure2();
                    }
                });
            }
        });
    }

    //将下载的文件写到本地
    private static void writeToFile(File file, InputStream is, long length, DownloadListener downloadListener) {
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "将固件写入到文件");
        // onStart fires before the file is checked or any byte is read, so listeners see it even
        // when creating the file fails.
        downloadListener.onStart();
        if (!file.exists()) {
            if (!file
                    .getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            // On a creation failure the input stream is closed here and the method returns,
            // because the finally block below is not reached on this path.
            try {
                file.createNewFile();
            } catch (IOException e2) {
                e2.printStackTrace();
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "创建固件存放路径失败" + e2);
                downloadListener.onFailure("文件路径不存在");
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        BufferedOutputStream bos = null;
        try {
            // FileOutputStream opens without append, so an existing file is overwritten from its
            // start.
            bos = new BufferedOutputStream(new FileOutputStream(file));
            long total = 0;
            byte[] buf = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = is.read(buf, 0, BUFFER_SIZE)) != -1) {
                bos.write(buf, 0, len);
                total += len;
                if (length > 0) {
                    // The percentage is computed in long arithmetic before the cast; with length
                    // 20000 and two reads of 8192 bytes, total is 16384 and 16384*100/20000 gives
                    // 81.
                    int progress = (int) ((total * 100 / length));
                    //下载中
                    downloadListener.onProgress(progress);
                }
            }
            // Reached only when the stream ends without an IOException; the absolute path passed
            // here is the one downloadVersionInfo reads back.
            downloadListener.onSuccess(file.getAbsolutePath());

        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "固件保存失败" + e);
            downloadListener.onFailure("固件保存流程失败");
        } finally {
            // Both streams are closed whether writing succeeded or failed; errors on close are
            // only printed.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 读取一个txt文件内容
    public static String readFile(String filePath) {
        // Starts empty, so a missing or unreadable file yields an empty string instead of an
        // exception.
        String content = "";
        BufferedReader br = null;
        try {
            File file = new File(filePath);

            InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
            br = new BufferedReader(isr);
            String mimeTypeLine = null;
            // Lines are joined with no separator, so a file with lines "a" and "b" yields "ab".
            while ((mimeTypeLine = br.readLine()) != null) {
                content += mimeTypeLine;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    // 自定义成功或者失败回调
    public interface VersionCallback {
        // version.txt下载成功回调
        void onSuccess();
        // version.txt下载失败回调
        void onFailure2();
    }
}
