/*
 * Runs a full two-way data sync for the open project inside a dialog the user cannot cancel. On an
 * RxJava io thread it runs a pre-upload task hook, checks upload permission with the server,
 * optionally uploads data and attachments, checks download permission, closes the project while
 * saving the map scale and extent, downloads the mission or project, and finally moves the old
 * project folder into a backup location. Each step emits SyncState values that a main-thread
 * observer writes to the action line and log console. A negative code stops the chain and switches
 * the dialog to its error state. Static fields keep the saved map view after the dialog is gone,
 * so restoreMapView can apply it once when the project is reopened.
 */
package cn.dradavo.mapzone.wiget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MapPropertyActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.license.LicenseUtils;
import cn.dradavo.mapzone.util.FileUtils;
import cn.dradavo.mapzone.util.MapLoader;
import cn.dradavo.mapzone.util.MapProjectManager;
import cn.dradavo.mapzone.util.ProjectCloser;
import cn.dradavo.mapzone.util.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.mz_baseas.base.data.table.MapDocumentHolder;
import com.calvira.dradavo.common.JsonResponse;
import com.calvira.dradavo.common.SchedulerProvider;
import com.calvira.dradavo.task.TaskHandler;
import com.calvira.dradavo.task.TaskManager;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.FileHashUtils;
import com.zallabex.zmnmodule.network.HttpClientProvider;
import com.calvira.dradavo.util.Logger;
import com.mzdatatransmission.AttachmentUploader;
import com.mzdatatransmission.utils.TransferKeys;

import datatransfer.client.DataTransferClient;
import datatransfer.client.TransferListener;
import datatransfer.client.model.TransferParams;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

import mapzone.engine.model.geometry.MapExtent;
import mapzone.engine.model.map.GeoMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncDialog extends Dialog {
    /**
     * Set only after every step of a sync succeeds, cleared at the start of each run and by
     * restoreMapView; static so whichever screen reopens the project can restore the view after
     * this dialog is dismissed.
     */
    private static boolean mapStatePending;
    private static double savedMapScale;
    /**
     * Left null by a failed backupMapState, and runSync treats null as the signal to stop before
     * downloading.
     */
    private static MapExtent savedMapExtent;

    private MapLoader mapLoader;
    private final Context context;
    /**
     * Path of the downloaded project, parsed from a download progress message; reset to empty when
     * the download starts and opened by the close button after a successful run.
     */
    private String projectPath;
    private ProgressBar progressBar;
    private TextView stateText;
    private TextView closeButton;
    private TextView actionText;
    /**
     * When false the upload step is skipped, so the sync only checks permissions and downloads.
     */
    private boolean attachmentsEnabled = true;
    /**
     * Read at construction from the programme file beside the current project folder; stays null
     * when that file does not exist, and supplies the mission and scheme values for every server
     * call.
     */
    private ProgrammeFileBean programmeFile;
    /**
     * Captured at the start of each run from the open document; handleBeforeClose reopens its
     * parent folder if no data is open when the dialog closes.
     */
    private String dataPath;
    private String dataPathHash;
    private String resultPath;
    private TextView logConsole;
    private ScrollView logScroll;
    /**
     * Filled by loginListener when automatic re-login fails, then shown by the permission checks
     * as their failure message.
     */
    private String tokenErrorMessage;

    /**
     * Passed to the synchronous re-login made after the server reports an expired token; types 0
     * and -1 both record the failure text, and -1 also wipes the saved encrypted login info and
     * the in-memory login.
     */
    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int loginType, String loginMsg) {
            if (loginType == 0) {
                tokenErrorMessage = "token\u5931\u6548\uff0c\u81ea\u52a8\u767b\u5f55\u5931\u8d25\uff1a" + loginMsg;
            }
            if (loginType == -1) {
                // 清除保存的登录信息
                AppSettings.getInstance().putString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                tokenErrorMessage = "token\u5931\u6548\uff0c\u81ea\u52a8\u767b\u5f55\u5931\u8d25\uff1a" + loginMsg;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetched on every start so the upload success callback refreshes the loader of the
        // project open at that moment.
        mapLoader = MapzoneApplication.getInstance().getProjectManager().getMapLoader();
        // Posting defers the sync until the dialog's views are attached and onStart has returned,
        // so the first UI updates land on a laid-out dialog.
        actionText.post(new Runnable() {
            @Override
            public void run() {
                runSync(context);
            }
        });
    }

    /**
     * Without a license it only asks for authorization and returns, leaving the dialog showing its
     * initial state.
     */
    private void runSync(final Context context) {

        if (!LicenseUtils.isAuthorized()) {
            LicenseUtils.requestAuthorization(context);
            return;
        }
        // Every step method emits its own failure state and returns false, and subscribe then
        // simply returns; the stream therefore completes, and onComplete runs, only when all steps
        // pass.
        Observable.create(
                new ObservableOnSubscribe<SyncState>() {
                    @Override
                    public void subscribe(ObservableEmitter<SyncState> emitter) throws Exception {
                        // Results from an earlier run are cleared first so a failed run never
                        // reopens an old path or restores an old map view.
                        resultPath = null;
                        mapStatePending = false;
                        // Code 1 announces the pre-upload hook; this same instance is later
                        // mutated for the hook failure and the completion code.
                        final SyncState state = SyncState.of(1);
                        dataPath = MapDocumentHolder.getInstance().getDataPath();
                        // The data path and its hash are taken before any step runs, while the
                        // project is still open.
                        dataPathHash = FileHashUtils.hash(dataPath);
                        emitter.onNext(state);

                        // A handler registered under this fixed key runs first; when no handler is
                        // registered the step is skipped, and a false return aborts the run with
                        // code -1.
                        TaskHandler updateHandler = TaskManager.getInstance().getHandler("\u6570\u636e\u4e0a\u4f20");
                        if (updateHandler != null) {
                            boolean run = updateHandler.execute(context, "\u6570\u636e\u4e0a\u4f20", null);
                            if (!run) {
                                state.setCodeAndMessage(-1, "\u6267\u884c\u4e0a\u4f20\u4e4b\u524d\u7684\u4e1a\u52a1\u51fa\u9519\u3002");
                                emitter.onNext(state);
                                return;
                            }
                        }

                        boolean success = checkUploadPermission(emitter);
                        if (!success) {
                            return;
                        }

                        // Upload only runs when attachments are enabled; otherwise control goes
                        // straight to the download permission check.
                        if (attachmentsEnabled) {
                            success = uploadDataToServer(emitter);
                            if (!success) {
                                return;
                            }
                        }

                        success = checkDownloadPermission(emitter);
                        if (!success) {
                            return;
                        }
                        // backupMapState has no return value, so a null saved extent is how its
                        // failure is detected here.
                        backupMapState(emitter);
                        if (savedMapExtent == null) {
                            return;
                        }

                        success = downloadFromServer(emitter);
                        if (!success) {
                            return;
                        }

                        success = updateLocalData(emitter);
                        if (!success) {
                            return;
                        }
                        // Set only after the local update succeeds, so restoreMapView does nothing
                        // after any failed run.
                        mapStatePending = true;

                        // Code 9 is the completion step in describe.
                        state.setCode(9);
                        emitter.onNext(state);
                        // The download step's project path becomes the result only on success.
                        resultPath = projectPath;
                        emitter.onComplete();
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(SchedulerProvider.mainThread())
                .subscribe(new Observer<SyncState>() {
                    private String lastMessage = "";

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SyncState value) {
                        // Codes above 100 carry progress text from the transfer steps and negative
                        // codes carry errors, so both log their raw message; codes 1 to 10 log and
                        // show the fixed step text instead. For example, code 101 with a server
                        // message appends that message, while code 5 shows the download-permission
                        // step text.
                        if (isFailureState(value)) {
                            appendLog(value.message.trim());
                        } else {
                            Log.i("action", value.describe());
                            actionText.setText(value.describe());
                            appendLog(value.describe());
                        }
                        // Any negative code switches to the error view, but the stream stays open
                        // without completing, so the close-button binding from onComplete is never
                        // applied.
                        if (value.code < 0) {
                            showError();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached when subscribe throws, for example from hashing the data path;
                        // the message falls back to toString when it is null.
                        appendLog(e.getMessage() == null ? e.toString() : e.getMessage());
                        showError();
                        Log.e("TAG",Log.getStackTraceString(e));
                    }

                    /**
                     * 写日志到控制台底部
                     * @param str
                     */
                    private void appendLog(String str) {
                        // A line equal to the previous one is dropped, so the same state
                        // re-emitted with an unchanged message appears only once.
                        if (str.equals(lastMessage)) return;
                        logConsole.append(str + "\n");
                        // The scroll is posted so it runs after the TextView has measured the
                        // appended text; scrolling at once could stop short of the new line.
                        logConsole.post(new Runnable() {
                            @Override
                            public void run() {
                                logScroll.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        lastMessage = str;
                    }

                    @Override
                    public void onComplete() {
                        // 记录同步完成的时间
                        SharedPreferences preferences = getContext()
                                .getSharedPreferences("sync_sign", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putLong("sync_time", System.currentTimeMillis());
                        // commit writes synchronously on the main thread, so the stored time is in
                        // place before the close button appears.
                        edit.commit();
                        actionText.setText("\u6570\u636e\u540c\u6b65");
                        progressBar.setVisibility(View.GONE);
                        stateText.setVisibility(View.VISIBLE);
                        closeButton.setVisibility(View.VISIBLE);
                        // Replaces the default close handler from bindViews: after success the
                        // close button opens the downloaded project instead of reopening the
                        // original one.
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.log("DataSuncDialog - >doAction  onClick");
                                ProjectCloser.openProject(MapzoneApplication.getInstance().getCurrentActivity(),projectPath);
                                DataSyncDialog.this.dismiss();
                            }
                        });
                    }
                });
    }

    /**
     * Posts token, user id and mission id to mission_info.do. Code "100" passes, while "106"
     * triggers one synchronous re-login and a single retry. Any other code, a non-200 status, or
     * an I/O or JSON error emits -5 and returns false. On a pass, the data object's enableDownload
     * flag decides: when it is absent the download is allowed, and when it equals 0 the download
     * is denied.
     */
    private boolean checkDownloadPermission(ObservableEmitter<SyncState> emitter) {
        emitter.onNext(SyncState.of(5));
        // One failure state is reused for every branch below, always with code -5.
        SyncState state = new SyncState(0);
        OkHttpClient client = HttpClientProvider.getInstance().getClient();
        final String url = "http://" + ServerConfig.getHost() + "/" + ServerConfig.contextPath + "/v1/mission_info.do";
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("mission_id", programmeFile.getMissionID())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
            if (response != null && response.code() == 200) {
                JSONObject json = new JSONObject(response.body().string());
                String code = json.getString("code");
                if (!"100".equals(code)) {
                    if (code.equals("106")) {
                        LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                        boolean isOk = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
                        if (isOk) {
                            // The request is rebuilt so its form reads the login info again after
                            // the re-login, instead of resending the token that was just rejected.
                            response = client.newCall(buildMissionInfoRequest(url)).execute();
                            if (response.code() == 200) {
                                json = new JSONObject(response.body().string());
                                code = json.getString("code");
                                if (!"100".equals(code)) {
                                    state.setCodeAndMessage(-5, "\u670d\u52a1\u5668\uff1a\u83b7\u53d6\u4efb\u52a1\u8be6\u60c5\u5931\u8d25\uff1acode\uff1a" + code + " message\uff1a" + json.getString("message"));
                                    emitter.onNext(state);
                                    return false;
                                }
                            } else {
                                response.close();
                                state.setCodeAndMessage(-5, "\u68c0\u67e5\u4e0b\u8f7d\u6743\u9650\u5931\u8d25 code\uff1a" + response.code());
                                emitter.onNext(state);
                                return false;
                            }
                        } else {
                            // A failed re-login reports the text stored by loginListener.
                            state.setCodeAndMessage(-5, tokenErrorMessage);
                            emitter.onNext(state);
                            return false;
                        }
                    } else {
                        state.setCodeAndMessage(-5, "\u670d\u52a1\u5668\uff1a\u83b7\u53d6\u4efb\u52a1\u8be6\u60c5\u5931\u8d25\uff1acode\uff1a" + code + " message\uff1a" + json.getString("message"));
                        emitter.onNext(state);
                        return false;
                    }
                }

                // Reached for code "100", either on the first call or after a successful retry.
                JSONObject data = json.getJSONObject("data");
                boolean enableDownload = true;
                if (data.has("enableDownload")) {
                    // Any non-zero integer counts as enabled, for example 1 or 2.
                    enableDownload = data.getInt("enableDownload") != 0;
                }
                if (!enableDownload) {
                    state.setCodeAndMessage(-5, "\u5f53\u524d\u7528\u6237\u4e0d\u5141\u8bb8\u66f4\u65b0\u6570\u636e");
                    emitter.onNext(state);
                    return false;
                }
                return true;
            } else {
                response.close();
                state.setCodeAndMessage(-5, "\u68c0\u67e5\u4e0b\u8f7d\u6743\u9650\u5931\u8d25 code\uff1a" + response.code());
                emitter.onNext(state);
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            state.setCodeAndMessage(-5, "\u68c0\u67e5\u4e0b\u8f7d\u6743\u9650\u5931\u8d25 \uff1a" + e.toString());
            emitter.onNext(state);
        } catch (JSONException e) {
            e.printStackTrace();
            state.setCodeAndMessage(-5, "\u89e3\u6790\u4efb\u52a1\u8be6\u60c5json\u4fe1\u606f\u5931\u8d25 \uff1a" + e.toString());
            emitter.onNext(state);
        }

        return false;
    }

    /**
     * Consumes the project path that backupMapState stored. When it is set, the method closes the
     * open project if it has the same folder name, copies that path's parent folder to
     * rootPath/beforeUpdataFile/<folder>/, deletes the original, and then refreshes
     * MapPropertyActivity if it is in front. An empty path only triggers the refresh.
     */
    private boolean updateLocalData(ObservableEmitter<SyncState> emitter) {
        emitter.onNext(SyncState.of(8));
        try {
            String dataPath = AppSettings.getInstance().getString(TransferKeys.KEY_UPDATE_DATA_PATH, "");
            // Cleared right after reading, so the stored path is used by one run only, even if a
            // later statement throws.
            AppSettings.getInstance().putString(TransferKeys.KEY_UPDATE_DATA_PATH, "");
            if (!TextUtils.isEmpty(dataPath)) {

                String old = AppSettings.getInstance().getCurrentProjectPath();
                //判断要更新的工程是否是打开的工程 ,如果是需要关闭打开的工程
                String oldName = new File(old).getName();
                String newName = new File(dataPath).getName();
                // Only the last path segments are compared; for example, two paths that both end
                // in the same file name are treated as the same project.
                if (newName.equals(oldName)) {
                    ProjectCloser.closeProject(context, MapzoneApplication.getInstance().getMapControl());
                }
                File file = new File(dataPath).getParentFile();
                // Copy or delete failures are only printed, and the step still reports success.
                try {
                    FileUtils.copyDirectory(file.getAbsolutePath(), AppSettings.getInstance().getRootPath() + "/beforeUpdataFile/" + file.getName() + "/");
                    FileUtils.deleteDirectory(file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Activity cur = MapzoneApplication.getInstance().getCurrentActivity();
                if (cur instanceof MapPropertyActivity) {
                    ((MapPropertyActivity) cur).refreshData();
                }
            } else {
                Activity cur = MapzoneApplication.getInstance().getCurrentActivity();
                if (cur instanceof MapPropertyActivity) {
                    ((MapPropertyActivity) cur).refreshData();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            emitter.onNext(new SyncState(-8, "\u66f4\u65b0\u6570\u636e\u51fa\u9519\uff1a" + e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Makes the same mission_info.do request as the download check but parses it with
     * JsonResponse. On code "106" it emits a 101 message and step 3, re-logs in synchronously,
     * emits step 2 again and retries once. Failures use -2, or -3 when re-login fails. When the
     * code is "100", an enableUpload value of 0 denies the upload, and a missing value defaults to
     * 1.
     */
    private boolean checkUploadPermission(ObservableEmitter<SyncState> emitter) {
        emitter.onNext(SyncState.of(2));
        SyncState state = new SyncState(0);
        OkHttpClient client = HttpClientProvider.getInstance().getClient();
        final String url = "http://" + ServerConfig.getHost() + "/" + ServerConfig.contextPath + "/v1/mission_info.do";
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("mission_id", programmeFile.getMissionID())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // Declared outside the try so the finally block can close whichever response was assigned
        // last.
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (response != null && response.code() == 200) {
                String body = response.body().string();
                JsonResponse jsonResponse = new JsonResponse(body);
                // JsonResponse reports a parse failure through hasError instead of throwing, and
                // the raw body is put into the message so the console shows what the server
                // returned.
                if (jsonResponse.hasError()) {
                    state.setCodeAndMessage(-2, "\u68c0\u67e5\u4e0a\u4f20\u6743\u9650\u5931\u8d25: json\u89e3\u6790\u51fa\u9519" + body);
                    emitter.onNext(state);
                    return false;
                }
                String code = jsonResponse.getString("code");
                if (!"100".equals(code)) {
                    if (code.equals("106")) {
                        // Code 101 makes the observer log this text as a message before the
                        // re-login step text.
                        emitter.onNext(new SyncState(101, "token \u5931\u6548"));
                        emitter.onNext(SyncState.of(3));
                        LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                        boolean isOk = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
                        if (isOk) {
                            emitter.onNext(SyncState.of(2));
                            response = client.newCall(buildMissionInfoRequest(url)).execute();
                            if (response != null && response.code() == 200) {
                                body = response.body().string();
                                jsonResponse = new JsonResponse(body);
                                if (jsonResponse.hasError()) {
                                    state.setCodeAndMessage(-2, "\u68c0\u67e5\u4e0a\u4f20\u6743\u9650\u5931\u8d25: json\u89e3\u6790\u51fa\u9519" + body);
                                    emitter.onNext(state);
                                    return false;
                                }
                                code = jsonResponse.getString("code");
                                if (!"100".equals(code)) {
                                    state.setCodeAndMessage(-2, "\u68c0\u67e5\u4e0a\u4f20\u6743\u9650\u5931\u8d25: message:" + jsonResponse.getString("message"));
                                    emitter.onNext(state);
                                    return false;
                                }
                            } else {
                                state.setCodeAndMessage(-2, "\u68c0\u67e5\u4e0a\u4f20\u6743\u9650\u5931\u8d25: code:" + response.code());
                                emitter.onNext(state);
                                return false;
                            }
                        } else {
                            state.setCodeAndMessage(-3, tokenErrorMessage);
                            emitter.onNext(state);
                            return false;
                        }
                    } else {
                        state.setCodeAndMessage(-2, "\u68c0\u67e5\u4e0a\u4f20\u6743\u9650\u5931\u8d25: message:" + jsonResponse.getString("message"));
                        emitter.onNext(state);
                        return false;
                    }
                }
                // A missing flag defaults to 1, so only an explicit 0 blocks the upload.
                int enableUpload = jsonResponse.getJsonObject("data").getInt("enableUpload", 1);
                if (enableUpload == 0) {
                    state.setCodeAndMessage(-2, "\u5f53\u524d\u7528\u6237\u4e0d\u5141\u8bb8\u4e0a\u4f20\u6570\u636e");
                    emitter.onNext(state);
                    return false;
                }
                return true;
            } else {
                state.setCodeAndMessage(-2, "\u68c0\u67e5\u4e0a\u4f20\u6743\u9650\u5931\u8d25: code\uff1a" + response.code());
                emitter.onNext(state);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            state.setCodeAndMessage(-2, "\u68c0\u67e5\u4e0a\u4f20\u6743\u9650\u5931\u8d25 \uff1a" + e.toString());
            emitter.onNext(state);
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Builds the same form as the first request, but reads the login info at call time, so it
     * carries whatever token the re-login left in place.
     */
    private Request buildMissionInfoRequest(String url) {
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("mission_id", programmeFile.getMissionID())
                .build();
        return new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
    }

    /**
     * Builds TransferParams from the programme file and starts a DataTransferClient download.
     * Listener callbacks relay progress as code 102, failure as -6, and set the success flag. The
     * method returns that flag as it stands when the download call returns.
     */
    private boolean downloadFromServer(final ObservableEmitter<SyncState> emitter) {
        // Cleared so a path from an earlier run cannot be reopened if this download never reports
        // one.
        projectPath = "";
        // A one-element array lets the anonymous listener change a result that the enclosing
        // method returns.
        boolean[] success = {true};
        emitter.onNext(SyncState.of(6));
        final SyncState state = new SyncState(0);

        TransferParams params = new TransferParams(
                programmeFile.getCreateTime(),
                programmeFile.getCreateUserID(),
                programmeFile.isEnableDownload(),
                programmeFile.isEnableUpload(),
                programmeFile.getMissionID(),
                programmeFile.getMissionName(),
                programmeFile.getProjectCount(),
                programmeFile.getSchemeID()
        );

        DataTransferClient dataTransferClient = new DataTransferClient(AppSettings.getInstance().getRootPath());
        dataTransferClient.setListener(new TransferListener() {
            @Override
            public void onReceive(int code, String data, Object ext) {
                appendLog("receive_message" + code + " ; " + data + " ; " + ext);
                state.setCodeAndMessage(102, data);
                emitter.onNext(state);
                // Only messages containing a fixed marker carry the path; index 1 of the split is
                // the text between the first and second "%%". For example, "desc%%/x/p" gives
                // "/x/p", and a marker message without "%%" throws here.
                if (data.contains("\u5de5\u7a0b\u8def\u5f84")) {
                    // 消息格式：描述%%工程路径
                    projectPath = data.split("%%")[1];
                    appendLog("zdbPath = " + projectPath);
                }
            }

            @Override
            public void onSuccess(String data, Object ext) {
                success[0] = true;
                appendLog("onSuccess" + data + " ; " + ext);
                state.setCodeAndMessage(102, data);
                emitter.onNext(state);
            }

            @Override
            public void onFail(String data, Object ext) {
                success[0] = false;
                state.setCodeAndMessage(-6, data);
                emitter.onNext(state);
                appendLog("onFail" + data + " ; " + ext);
            }
        });


        // This local shadows the field and holds the server base "host/contextPath", not a file
        // path.
        String projectPath = ServerConfig.getHost() + "/" + ServerConfig.contextPath;
        // When the download type equals a fixed label, the whole mission is downloaded by name
        // with the params; otherwise a single project is downloaded with its scope and scheme
        // details.
        if ("\u9009\u62e9\u4efb\u52a1\u4e0b\u8f7d".equals(programmeFile.getDownLoadType())) {
            dataTransferClient.downloadMission(params.getMissionName(), projectPath, params);
        } else {
            dataTransferClient.downloadProject(programmeFile.getProjcetName(), projectPath, programmeFile.getScopeMessage(), programmeFile.getSchemeID(), programmeFile.getSchemeName(), programmeFile.getScopeJson());
        }


        return success[0];
    }


    /**
     * Applies the saved scale and centres on the saved extent's centre, only when the last sync
     * completed. Clearing the flag makes later calls return false, so the view is restored at most
     * once per successful sync.
     */
    public static boolean restoreMapView(MapControl mapControl) {
        if (mapStatePending) {
            mapControl.setMapScale(savedMapScale);
            mapControl.setMapCenter(savedMapExtent.getCenterX(), savedMapExtent.getCenterY());
            mapStatePending = false;
            return true;
        }
        return false;
    }

    /**
     * Enables the upload step; use the other constructor to run a download-only sync.
     */
    public DataSyncDialog(Context context) {
        super(context, R.style.custom_dialog);
        this.context = context;
        attachmentsEnabled = true;
        setContentView(inflateLayout(context));
        // Touching outside or pressing back cannot close the dialog; only the close button does,
        // and it appears after completion or an error.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public DataSyncDialog(Context context, boolean attachmentsEnabled) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.attachmentsEnabled = attachmentsEnabled;
        setContentView(inflateLayout(context));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Step codes 1 to 10 are not failures, while 101 and 102 carry progress messages and negatives
     * carry errors; for example, 102 and -5 return true and 6 returns false.
     */
    private boolean isFailureState(SyncState state) {
        return state.code > 100 || state.code < 0;
    }

    /**
     * The close button is shown so the user can leave after a failure; the state text turns red.
     */
    private void showError() {
        closeButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        stateText.setVisibility(View.VISIBLE);
        stateText.setTextColor(Color.RED);
        stateText.setText("\u51fa\u9519");
    }


    /**
     * The programme file is looked up in the parent folder of the current project path. For
     * example, a project at /root/task/p.db is matched with /root/task/<PROGRAMME_FILE_NAME>.
     */
    private View inflateLayout(Context context) {
        final View view = View.inflate(context, R.layout.dialog_data_sync_layout, null);
        bindViews(view);
        File zipFile = new File(new File(AppSettings.getInstance().getCurrentProjectPath()).getParent() + "/" + TransferKeys.PROGRAMME_FILE_NAME);
        if (zipFile.exists()) {
            programmeFile = FileUtils.readProgrammeFile(zipFile);
        }
        return view;
    }

    /**
     * Stores the current project path for updateLocalData, closes the project, and then saves the
     * map scale and extent from the map control. Any exception emits -7 and nulls the saved
     * extent, which is the failure signal runSync checks.
     */
    private void backupMapState(ObservableEmitter<SyncState> emitter) {
        emitter.onNext(SyncState.of(7));
        SyncState state = new SyncState(0);
        try {

            String dataPathName = AppSettings.getInstance().getCurrentProjectPath();
            // Saved before closing, so updateLocalData can still find the old project after the
            // close clears the open document.
            AppSettings.getInstance().putString(TransferKeys.KEY_UPDATE_DATA_PATH, dataPathName);

            state.setCodeAndMessage(101, "\u5173\u95ed\u5f53\u524d\u5de5\u7a0b");
            emitter.onNext(state);
            ProjectCloser.closeProject(context, MapzoneApplication.getInstance().getMapControl());
            state.setCodeAndMessage(101, "\u5907\u4efd\u5730\u56fe\u53c2\u6570");
            emitter.onNext(state);

            GeoMap geoMap = MapzoneApplication.getInstance().getMapControl().getGeoMap();

            savedMapScale = geoMap.getMapScale();
            savedMapExtent = geoMap.getExtent();

        } catch (Exception e) {
            e.printStackTrace();
            savedMapExtent = null;
            state.setCodeAndMessage(-7, "\u5173\u95ed\u5f53\u524d\u5de5\u7a0b\u51fa\u9519\uff1a" + e.getMessage());
            emitter.onNext(state);
        }
    }

    /**
     * Uploads the open data through DataTransferClient with an AttachmentUploader in mode 1. The
     * task route file path has ";" and the route name appended when a route name exists. Listener
     * callbacks relay messages as 101 and failure as -4, and the method returns the success flag
     * as it stands when upload returns.
     */
    private boolean uploadDataToServer(final ObservableEmitter<SyncState> emitter) {
        boolean[] success = {true};
        emitter.onNext(SyncState.of(4));
        final SyncState state = new SyncState(0);
        // Without a programme file there are no mission identifiers, so it emits -4 and does not
        // start any upload.
        if (programmeFile == null) {
            state.setCodeAndMessage(-4, "\u6570\u636e\u76ee\u5f55\u4e0b\u6ca1\u6709" + TransferKeys.PROGRAMME_FILE_NAME + "\u6587\u4ef6\u65e0\u6cd5\u4e0a\u4f20");
            emitter.onNext(state);
            return success[0];
        }
        MapProjectManager projectManager = MapzoneApplication.getInstance().getProjectManager();

        File tempFile = new File(MapDocumentHolder.getInstance().getDataPath());
        String projectPath = tempFile.getAbsolutePath();

        String taskRouteNameFilePath = projectManager.getTaskRouteFilePath();
        String taskRouteName = MapDocumentHolder.getInstance().getTaskRoute().getName();
        // For example, a route file path "r.xml" with route name "A" becomes "r.xml;A".
        if (!TextUtils.isEmpty(taskRouteName)) {
            taskRouteNameFilePath += ";" + taskRouteName;
        }
        String missionId = programmeFile.getProjectId();
        String userToken = LoginSet.userLogin.getLoginInfo().getUser();
        String token = LoginSet.userLogin.getLoginInfo().getToken();

        String attachUrl = ServerConfig.getServiceUrl() + "uploadAdjunct.do";
        // Attachments go to the service URL plus uploadAdjunct.do, sent with the project id, the
        // login user and the token.
        AttachmentUploader attachmentUploader = new AttachmentUploader(AppSettings.getInstance().getAttachmentPath(), attachUrl, missionId, userToken, token);
        attachmentUploader.setUploadMode(1);

        DataTransferClient dataTransferClient = new DataTransferClient(AppSettings.getInstance().getRootPath());
        dataTransferClient.setListener(new TransferListener() {
            @Override
            public void onReceive(int code, String data, Object ext) {
                appendLog("receive_message" + code + " ; " + data + " ; " + ext);
                state.setCodeAndMessage(101, data);
                emitter.onNext(state);
            }

            @Override
            public void onSuccess(String data, Object ext) {
                appendLog("onSuccess" + data + " ; " + ext);
                state.setCodeAndMessage(101, data);
                emitter.onNext(state);
                // Only this exact success text triggers a refresh of the map loader; other success
                // messages are just relayed.
                if (data.equals("\u589e\u91cf\u6570\u636e\u4e0a\u4f20\u6210\u529f")) {
                    if (mapLoader != null) {
                        mapLoader.refresh(context);
                    }
                }
                success[0] = true;
            }

            @Override
            public void onFail(String data, Object ext) {
                appendLog("onFail" + data + " ; " + ext);
                state.setCodeAndMessage(-4, data);
                emitter.onNext(state);
                success[0] = false;
            }
        });

        // A fresh random id is created for each upload call.
        String taskId = UUID.randomUUID().toString();//UUID
        String serverUrl = ServerConfig.getHost() + "/" + ServerConfig.contextPath;
        String versionCode = ServerConfig.getVersionCode();

        dataTransferClient.upload(projectPath, serverUrl, versionCode, taskId, taskRouteNameFilePath, attachmentUploader, missionId);

        return success[0];
    }

    /**
     * Caches the views, then hides the close button until completion or an error. Its default
     * click reopens the original project if needed and then dismisses; onComplete later replaces
     * this handler.
     */
    protected void bindViews(View rootView) {
        actionText = rootView.findViewById(R.id.tv_run_action_data_sync_layout);
        closeButton = rootView.findViewById(R.id.btn_close_data_sync_dialog);
        stateText = rootView.findViewById(R.id.tv_state_before_data_sync_dialog);
        logConsole = rootView.findViewById(R.id.tv_log_console_action_data_sync_layout);
        logScroll = rootView.findViewById(R.id.sv_log_console_action_data_sync_layout);
        progressBar = rootView.findViewById(R.id.pb_state_data_sync_dialog);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBeforeClose();
                DataSyncDialog.this.dismiss();
            }
        });
    }

    /**
     * If the sync left no data open, for example after backupMapState closed the project and a
     * later step failed, it reopens the folder that held the data path captured at the start of
     * the run.
     */
    private void handleBeforeClose() {
        Logger.log("DataSyncDialog->beforeClose");
        if (!MapDocumentHolder.getInstance().hasOpenedData()) {
            File currentProject = new File(dataPath).getParentFile();
            if (currentProject != null) {
                Logger.log("DataSyncDialog->beforeClose  parentFile != null");
                ProjectCloser.openProject(MapzoneApplication.getInstance().getCurrentActivity(),currentProject.getAbsolutePath());
            }
        }
    }

    // 调试日志，不做输出
    private void appendLog(String str) {
    }

    /**
     * Mutable progress record shared between steps and the observer. Codes 1 to 10 are step
     * numbers that describe turns into text, 101 and 102 carry transfer messages, and negative
     * codes are failures numbered after their step, such as -7 for the backup step.
     */
    public static class SyncState {
        int code;
        String message;

        public SyncState(int code) {
            this(code, "");
        }

        /**
         * Shorthand for a step announcement with an empty message.
         */
        public static SyncState of(int code) {
            return new SyncState(code);
        }

        public SyncState setCode(int code) {
            this.code = code;
            return this;
        }

        public SyncState(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public SyncState setCodeAndMessage(int code, String message) {
            this.code = code;
            this.message = message;
            return this;
        }

        /**
         * Unknown codes fall back to their number as text; for example, code -3 yields "-3".
         */
        public String describe() {
            String ret;
            switch (code) {
                case 2:
                    ret = "\u68c0\u67e5\u4e0a\u4f20\u6743\u9650";
                    break;
                case 3:
                    ret = "\u81ea\u52a8\u767b\u5f55";
                    break;
                case 4:
                    ret = "\u4e0a\u4f20\u6570\u636e\u5230\u670d\u52a1\u5668";
                    break;
                case 5:
                    ret = "\u68c0\u67e5\u4e0b\u8f7d\u6743\u9650";
                    break;
                case 6:
                    ret = "\u4ece\u670d\u52a1\u5668\u4e0b\u8f7d\u6570\u636e";
                    break;
                case 7:
                    ret = "\u5907\u4efd\u5730\u56fe\u6587\u6863";
                    break;
                case 8:
                    ret = "\u66f4\u65b0\u6570\u636e";
                    break;
                case 9:
                    ret = "\u6570\u636e\u540c\u6b65\u5b8c\u6210";
                    break;
                case 10:
                    ret = "\u8fd8\u539f\u5730\u56fe\u6587\u6863";
                    break;
                case 1:
                    ret = "\u6267\u884c\u4e0a\u4f20\u4e4b\u524d\u7684\u4e1a\u52a1";
                    break;
                default:
                    ret = Integer.toString(code);
            }
            return ret;
        }
    }
}
