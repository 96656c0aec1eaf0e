/*
 * Fetches notice messages from the server, stores them in the local notice database and then opens
 * the notice list screen. a() records a read time and calls b(). When offline, b() skips the
 * request and shows only what is stored. Online, it shows a wait dialog, parses and saves messages
 * in a background step, then opens the list and closes the dialog. showLoading and dismissLoading
 * share one dialog field, so at most one wait dialog is kept at a time.
 */
package com.zallabex.zmnmodule.log;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calvira.dradavo.task.ProgressTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.NetworkUtils;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.NoticeListActivity;
import com.zallabex.zmnmodule.bean.LoopEntity;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.helper.config.AppConfig;
import com.zallabex.zmnmodule.util.CodecUtils;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import java.util.List;

/**
 * 通知管理
 */
public class NoticeManager  {

    private Context context;
    private LoadingDialog loadingDialog;

    /**
     * Each constructor call sets this, so it holds the most recently created manager, and
     * getInstance returns null until one exists.
     */
    public static NoticeManager instance;

    public NoticeManager(Context context) {
        this.context = context;
        instance = this;
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static NoticeManager getInstance() {
        return instance;
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context, "等待...", R.anim.frame);
            loadingDialog.show();
        }
    }

    /**
     * Reads every stored notice first; when there are none, it shows a message and the list screen
     * is never started.
     */
    private void openNoticeList() {
        Intent intent = new Intent(context, NoticeListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<XhNotice> xhNoticelist = BusinessDatabase.getInstance().getNoticeDao().getAllNotices();
        if (xhNoticelist == null || xhNoticelist.isEmpty()) {
            DialogUtils.showMessage(context, "没有收到通知公告！");
            return;
        }
        // Calls the imported helper config AppConfig, not the AppConfig class in this package.
        AppConfig.beforeStartActivity(context);
        context.startActivity(intent);

    }

    public void a() {
        long readTimeInSystem = System.currentTimeMillis();
        // The time is saved before the fetch, so it changes even when the request fails or the
        // device is offline.
        AppSettings.getInstance().putLong("NOTICE_UPDATE_TIME", readTimeInSystem);
        b();
    }

    /**
     * 获取通知数据
     */
    public void b() {
        // Either check failing counts as offline.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isNetworkAvailable()) {
            openNoticeList();
            return;
        }
        showLoading();
        ProgressTask mTask = new ProgressTask(this.context, "数据请求中...", new TaskCallback() {

            @Override
            public void onStart(Context context) throws Exception {

            }

            @Override
            public Object runInBackground() throws Exception {
                Boolean result = false;
                String sa = AppExecutor.getInstance().getTrackApi().getPositionReport();
                // An empty reply or "0" ends the task with false and saves nothing.
                if (TextUtils.isEmpty(sa) || sa.length() == 0 || sa.equals("0")) {
                    return result;
                }
                if (!sa.startsWith("{")) {
                    // 非 JSON 时先解码
                    sa = CodecUtils.decodeBase64(sa);
                    // A decoded reply equal to "101" also returns false with nothing saved.
                    if (sa.equals("101")) {
                        return result;
                    }
                }
                LoopEntity entity = new Gson().fromJson(sa, LoopEntity.class);
                if (entity == null) return result;
                // Messages are saved only for status "0"; any other status still reaches return
                // true, which onResult does not read.
                if (entity.getStatus() != null && entity.getStatus().equals("0")) {
                    LoopEntity.Data data = entity.getData();
                    if (data != null) {
                        List<LoopEntity.Massage> massages = data.getMassage();
                        if (massages != null) {
                            for (LoopEntity.Massage massage : massages) {
                                XhNotice xhNotice = new XhNotice();
                                xhNotice.setMsg_content(massage.getContent());
                                xhNotice.setMsg_time(massage.getTime());
                                xhNotice.setSender(massage.getSender());
                                // parseInt throws on a non-numeric or null urgency, which stops
                                // the loop, and notices saved before it stay stored.
                                xhNotice.setMsg_priority(Integer.parseInt(massage.getUrgency()));
                                BusinessDatabase.getInstance().getNoticeDao().saveNotice(-1, xhNotice);
                            }
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onResult(Context context, Object paramObject) throws Exception {
                // The list opens whatever runInBackground returned. dismissLoading still runs when
                // openNoticeList returns early on an empty database.
                openNoticeList();
                dismissLoading();
                return false;
            }
        });
        // The wait dialog comes from showLoading, so the task's own dialog is switched off.
        mTask.setShowDialog(false);
        mTask.execute();
    }
}
