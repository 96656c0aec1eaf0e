/*
 * Downloads a file through Retrofit to a local path and reports progress through DownloadListener.
 * downOtaInfoText uses it to fetch a version text file, parse it as JSON, and store the version
 * and file name in BlueToothStateManage. download enqueues the request, and its callbacks run on a
 * single-thread executor. There, writeResponseToDisk streams the body into the file via
 * writeFileFromIS, calling onStart, then onProgress with percentages, then onFinish or onFail.
 * Since listeners run on that background thread, downOtaInfoText posts its follow-up work to the
 * Activity's UI thread.
 */
package com.zallabex.zmnmodule.network.wget;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.network.ApiManage;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.utils.TagUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DownloadUtil {
    private static String baseUrl = "https://www.firmware-server.example/";//下载文件的baseUrl
    /**
     * Local file that receives the version information, placed under the app's root path.
     */
    private static String otaInfoText = AppSettings.getInstance().getRootPath() + "/巡护卡固件信息/version.txt";//版本信息文件的保存路径
    /**
     * Number of bytes requested per read while copying the body to disk.
     */
    private static int sBufferSize = 8192;
    /**
     * With one thread, download callbacks and their disk writes run one at a time and in order,
     * off the main thread where Retrofit would otherwise deliver them.
     */
    private static final ExecutorService sCallbackExecutor = Executors.newSingleThreadExecutor();

    /**
     *  downloadUrl 下载资源连接不包含baseUrl
     *  filePath 下载文件到本地的绝对路径
     *  listener 下载监听
     * */
    public static void download(String downloadUrl, final String filePath,final DownloadListener listener) {
        // A new Retrofit with no converter is built on every call; the enqueued Call yields a raw
        // ResponseBody, which needs no converter.
        ApiManage apiManage = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(sCallbackExecutor)//回调在单独的线程中执行
                .build()
                .create(ApiManage.class);
        apiManage.download(downloadUrl).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only exactly 200 is written to disk; any other code, including other 2xx codes,
                // goes to onFail with the code appended.
                if (response.code() == 200){
                    writeResponseToDisk(filePath,response,listener);
                }else{
                    listener.onFail("固件下载失败，服务器错误："+response.code());
                    Logger.log(TagUtils.getInstance().getTAG()+"固件下载失败，服务器错误"+response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // onFailure covers transport errors and exceptions raised while making the call,
                // not HTTP error codes.
                listener.onFail("固件下载失败");
                Logger.log(TagUtils.getInstance().getTAG()+"固件下载失败");
            }
        });
    }

    /**下载OTA固件信息文件*/
    public static void downOtaInfoText(Activity activity, final DownFileCallback callback){
        // Because the path starts with "/", Retrofit resolves it against the host of baseUrl.
        download("/lht/dradavo/patrolcard/version.txt", otaInfoText, new DownloadListener() {
            @Override
            public void onStart() {
                Logger.log(TagUtils.getInstance().getTAG()+"开始下载固件信息文件");
            }

            @Override
            public void onProgress(int currentLength) {
                Log.i("download", "onProgress: "+currentLength);
            }

            @Override
            public void onFinish(String path) {
                Logger.log(TagUtils.getInstance().getTAG()+"下载固件信息文件完成");
                // Reading the file, parsing it and updating BlueToothStateManage all run on the UI
                // thread after the download thread has finished writing.
                activity.runOnUiThread(() -> {
                    String s = readTxt(path);
                    // readTxt returns an empty string on any read error, so a missing or empty
                    // file ends in fail.
                    if (!TextUtils.isEmpty(s)){
                        Logger.log(TagUtils.getInstance().getTAG()+"下载固件信息文件读取成功"+s);
                        try {
                            // The file must be a JSON object with "version" and "fileName" keys.
                            // Text that is not JSON, or a missing key, throws JSONException, which
                            // reports fail.
                            JSONObject jsonObject = new JSONObject(s);
                            String version = jsonObject.getString("version");
                            String fileName = jsonObject.getString("fileName");
                            // Both values are read before either is stored, so
                            // BlueToothStateManage is updated only when both keys parse.
                            BlueToothStateManage.getBlueToothStateManage().setOtaFileName(fileName);
                            BlueToothStateManage.getBlueToothStateManage().setNewVersion(version);
                            // The callback may be null, in which case the results only land in
                            // BlueToothStateManage.
                            if (callback != null){
                                callback.succeed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null){
                                callback.fail();
                            }
                        }
                    } else if (callback != null){
                        callback.fail();
                    }
                });
            }

            @Override
            public void onFail(String errorInfo) {
                Logger.log(TagUtils.getInstance().getTAG()+"下载固件信息文件失败"+errorInfo);
                activity.runOnUiThread(() -> {
                    if (callback != null){
                        callback.fail();
                    }
                });
            }
        });
    }
    //将response写入本地
    private static void writeResponseToDisk(String path, Response<ResponseBody> response, DownloadListener listener){
        File file = new File(path);
        InputStream is = response.body().byteStream();
        // contentLength is -1 when the server sends no length, and writeFileFromIS then skips
        // progress reports.
        long totalLength = response.body().contentLength();
        writeFileFromIS(file,is,totalLength,listener);
    }
    //将流的数据写入到文件
    private static void writeFileFromIS(File file, InputStream is, long totalLength,DownloadListener listener) {
        Logger.log(TagUtils.getInstance().getTAG()+"将固件写入到文件");
        // onStart fires on the callback thread once the response has arrived, not when the request
        // is enqueued.
        listener.onStart();
        //创建文件
        if (!file.exists()) {
            // mkdir creates only the last missing directory level; if higher levels are missing,
            // createNewFile throws and the branch below reports onFail.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdir();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log(TagUtils.getInstance().getTAG()+"创建固件存放路径失败"+e);
                listener.onFail("文件路径不存在");
                // The body stream is closed here because this early return skips the finally block
                // below.
                try {
                    is.close();
                } catch (IOException ignored) {
                }
                return;
            }
        }

        OutputStream os = null;
        long currentLength = 0;
        try {
            // FileOutputStream without append truncates an existing file, so the old content is
            // replaced.
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte data[] = new byte[sBufferSize];
            int len;
            while ((len = is.read(data, 0, sBufferSize)) != -1) {
                os.write(data, 0, len);
                currentLength += len;
                if (totalLength > 0) {
                    // The multiplication happens before the division in long arithmetic: 4096 of
                    // 8192 bytes gives 100*4096/8192 = 50, whereas dividing first would give 0
                    // until the end.
                    listener.onProgress((int) (100 * currentLength / totalLength));
                }
            }
            listener.onFinish(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(TagUtils.getInstance().getTAG()+"固件保存失败"+e);
            listener.onFail("固件保存流程失败");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //读取txt内容
    public static String readTxt(String txtPath){
        // Lines are joined without separators, so line breaks are lost. Any exception, including a
        // missing file, is printed, and the method returns what was read so far, usually "".
        String result = "";
        try {
            File file=new File(txtPath);
            InputStreamReader isr = new InputStreamReader(new FileInputStream(file),"UTF-8");
            // try-with-resources closes the reader and the file stream it wraps.
            try (BufferedReader br = new BufferedReader(isr)) {
                String mimeTypeLine = null ;
                while ((mimeTypeLine = br.readLine()) != null) {
                    result = result + mimeTypeLine;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Result of downOtaInfoText; its methods are always called on the Activity's UI thread.
     */
    public interface DownFileCallback{
        void succeed();
        void fail();
    }
}
