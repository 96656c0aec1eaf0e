/*
 * Listener for the result of writing a synced track file. Once the file is written, it copies it
 * to the zip path and uploads that copy, with the session token, as a multipart request. A copy
 * failure ends in the write-failure alert and a failed upload ends in an upload-failure alert. A
 * successful upload ends in a completion alert that counts the samples list given to the
 * constructor. Every alert is shown first and then has its window resized to 90% of the screen
 * width and centred, because the layout params are changed after show().
 */
package com.zallabex.zmnmodule.activity;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.WindowManager;

import cn.dradavo.mapzone.util.FileUtils;

import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network.RetrofitClient;
import com.zallabex.zmnmodule.network.model.Label;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TrackUploadCallback implements com.zallabex.zmnmodule.patrolcards.FileUtils.WriteListen {
    final PatrolTrackCallback patrolTrackCallback;
    /**
     * Only the size of this list is used, as the count in the completion message.
     */
    final List samples;

    TrackUploadCallback(PatrolTrackCallback patrolTrackCallback, List samples) {
        this.patrolTrackCallback = patrolTrackCallback;
        this.samples = samples;
    }

    /**
     * Builds the success alert; the count is list.size(), so an empty list reports 0 entries.
     */
    void showUploadCompleteDialog(List list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.patrolTrackCallback.activity);
        builder.setTitle("同步并上传完成");
        builder.setMessage("同步并上传完成巡护卡中全部定位数据，总计" + list.size() + "条");
        builder.setPositiveButton("确认", (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog create = builder.create();
        create.show();
        WindowManager.LayoutParams attributes = create.getWindow().getAttributes();
        // Dialog is 90% of screen width, e.g. 1080 px gives 972.
        attributes.width = (this.patrolTrackCallback.activity.getScreenWidth(this.patrolTrackCallback.activity.context) * 9) / 10;
        attributes.gravity = Gravity.CENTER;
        create.getWindow().setAttributes(attributes);
    }

    @Override
    public void writrFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.patrolTrackCallback.activity);
        builder.setTitle("文件写入失败");
        builder.setMessage("同步完成，文件写入失败");
        builder.setPositiveButton("确认", (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog create = builder.create();
        create.show();
        WindowManager.LayoutParams attributes = create.getWindow().getAttributes();
        attributes.width = (this.patrolTrackCallback.activity.getScreenWidth(this.patrolTrackCallback.activity.context) * 9) / 10;
        attributes.gravity = Gravity.CENTER;
        create.getWindow().setAttributes(attributes);
    }

    @Override
    public void writrSucceed() {
        // This stays false if copyFile throws, so both an exception and a false return lead to the
        // failure branch.
        boolean copied = false;
        try {
            // A failed copy is logged and reported as a write failure; nothing is uploaded.
            copied = FileUtils.copyFile(com.zallabex.zmnmodule.patrolcards.FileUtils.file.toString(), com.zallabex.zmnmodule.patrolcards.FileUtils.fileZip.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!copied) {
            // Posted to the UI thread, where dialogs have to be created; the loading dialog is
            // closed before the failure alert appears.
            this.patrolTrackCallback.activity.runOnUiThread(() -> {
                this.patrolTrackCallback.activity.dismissLoadingDialog();
                writrFailed();
            });
            return;
        }
        RequestBody fileBody = RequestBody.create(MediaType.parse("txt/*"), com.zallabex.zmnmodule.patrolcards.FileUtils.fileZip);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", com.zallabex.zmnmodule.patrolcards.FileUtils.fileZip.getName(), fileBody);
        // The session token travels as its own part named "token" in the part map.
        RequestBody tokenBody = RequestBody.create(MediaType.parse("multipart/form-data"), UserSession.getInstance().getToken());
        Map<String, RequestBody> hashMap = new HashMap<>();
        hashMap.put("token", tokenBody);
        // enqueue sends the request without blocking, and the result comes back through one of the
        // two callbacks below.
        RetrofitClient.getApiManage().uploadTrackFile(filePart, hashMap).enqueue(new Callback<Label>() {
            @Override
            public void onFailure(Call<Label> call, Throwable th) {
                // The loading dialog is closed on failure and on every response, before any dialog.
                TrackUploadCallback.this.patrolTrackCallback.activity.dismissLoadingDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(TrackUploadCallback.this.patrolTrackCallback.activity);
                builder.setTitle("上传失败");
                builder.setMessage("同步完成，上传失败");
                builder.setPositiveButton("确认", (dialogInterface, i) -> dialogInterface.dismiss());
                AlertDialog create = builder.create();
                create.show();
                WindowManager.LayoutParams attributes = create.getWindow().getAttributes();
                attributes.width = (TrackUploadCallback.this.patrolTrackCallback.activity.getScreenWidth(TrackUploadCallback.this.patrolTrackCallback.activity.context) * 9) / 10;
                attributes.gravity = Gravity.CENTER;
                create.getWindow().setAttributes(attributes);
            }

            @Override
            public void onResponse(Call<Label> call, Response<Label> response) {
                TrackUploadCallback.this.patrolTrackCallback.activity.dismissLoadingDialog();
                // Success needs both HTTP 200 and the body text "1000". Any other response only
                // closes the loading dialog and shows no alert.
                if (response.code() == 200 && response.body().getText().equals("1000")) {
                    // For example, with 250 samples the alert reads a total of 250 entries.
                    TrackUploadCallback.this.patrolTrackCallback.activity.runOnUiThread(() -> showUploadCompleteDialog(samples));
                }
            }
        });
    }
}
