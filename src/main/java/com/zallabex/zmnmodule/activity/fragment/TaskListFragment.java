/*
 * Shows a paged list of tasks held in the local table TABLE_TASK_CONTENT and keeps it in step with
 * a task server. On start, requestData first pushes rows marked dataType '3' to the server, text
 * and then attachments. It then asks hasUpdateRecord whether anything changed; that answer comes
 * back to the handler as message 1, which may wipe the table and fetch a page from
 * getTaskListByUserId. Fetched tasks are stored through TaskHelper, and message 2 reads the table
 * back and cuts out one page of rownum rows for the adapter. Offline, loadLocalDatas slices the
 * same table instead. pagenum is shared by pull-to-refresh, load-more, OkHttp callback threads and
 * the handler, and tapping a row opens TaskFormActivity, whose return reloads that row from the
 * database.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.TaskFormActivity;
import com.zallabex.zmnmodule.adapter.AddtaskListAdapter;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.zallabex.zmnmodule.bean.TaskSimpleBean;
import com.zallabex.zmnmodule.helper.task.TaskHelper;
import com.zallabex.zmnmodule.helper.user_status.UserManager;
import com.zallabex.zmnmodule.refresh.SKRPullRefresh;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.utils.ConcurrentDateUtil;
import com.zallabex.zmnmodule.utils.TagUtils;
import com.zallabex.zmnmodule.utils.db.DBManager;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;
import com.zallabex.zmnmodule.utils.string.StringUtils;
import com.zallabex.zmnmodule.utils.weight.CustomProgressDialog2;
import com.zallabex.zmnmodule.utils.weight.DownloadConditionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import main.java.com.mz_map_adjunct.AdjunctBean;
import main.java.com.mz_map_adjunct.AdjunctManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TaskListFragment extends Fragment implements SKRPullRefresh.OnStartListener, AddtaskListAdapter.OnItemClickLitener
        , SKRPullRefresh.RefreshViewListener {
    private View parentView;
    private RecyclerView recyclerView;
    private CustomProgressDialog2 dialog;
    /**
     * One-based page index, sent to the server as pageIndex and used to slice local rows. Refresh
     * moves it down, load-more moves it up, and the delayed decrement after an empty first page
     * can leave it at 0, which then means the first page was already asked for and nothing came.
     */
    private int pagenum = 1;
    /**
     * Page size, sent as pageSize and used as the length of every local slice.
     */
    private int rownum = 10;
    private SKRPullRefreshLayout refreshLayout;
    private View no_task_msg;
    private View   emptyLayoutView;
    /**
     * Time in milliseconds of the last accepted row tap; 0 until the first tap.
     */
    private long   proClickTime = 0;
    private boolean isloadMore  = false;

    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that creates the
     * fragment, and Toasts and adapter calls happen there. Message 1 carries the update status
     * string, 2 follows storing fetched tasks, 5 reports a failed upload and 6 a finished upload.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 1) {
                String status = (String) message.obj;
                // Status "1" clears every stored task before fetching the current page; "0" keeps
                // the rows and fetches only when connected, otherwise shows what is stored. Any
                // other status is ignored.
                if (status.equalsIgnoreCase("1")) {
                    // 清除数据
                    DBManager.getInstance().getBusinessTaskDatabaseOperations().execSQL("delete  FROM  TABLE_TASK_CONTENT");
                    loadNetDatasOnRefresh();
                } else if (status.equalsIgnoreCase("0")) {
                    if (DownloadConditionUtils.getInstance().isNetConnect()) {
                        loadNetDatasOnRefresh();
                    } else {
                        stopRefreshOrLoadMore();
                        loadLocalDatas();
                    }
                }
            } else if (what == 2) {
                // Message 2 reads the whole table again, so the page shown is cut from everything
                // stored, not just from the tasks in the last response.
                List<TaskSimpleBean> simpleBeanList = DBManager.getInstance().getBusinessTaskDatabaseOperations().selectAll();
                if (simpleBeanList.size() == 0) {
                    if (!DownloadConditionUtils.getInstance().isNetConnect()) {
                        Toast.makeText(getActivity(), "请连接网络获取任务！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // With the table empty, pages above 1 just ask again, page 1 asks and then
                    // schedules the drop to 0, and page 0 only shows the "no tasks" toast.
                    if (pagenum > 1) {
                        analysisData();
                    } else if (pagenum == 1) {
                        analysisData();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                    // After 500 ms the page number drops from 1 to 0 on the handler's
                                    // thread, unless it has changed meanwhile. If the table
                                    // is still empty on the next pass, the pagenum == 0 branch
                                    // shows the "no tasks" toast instead of asking the server
                                    // again.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pagenum == 1) {
                                                pagenum--;
                                            }
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else if (pagenum == 0) {
                        if (DownloadConditionUtils.getInstance().isNetConnect()) {
                            Toast.makeText(getActivity(), "没有获取到任务！", Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
                // Slicing happens only when more rows are stored than fit on one page. Example
                // with 25 rows: page 2 gives end 20, below 25, so rows 10 to 19; page 3 gives end
                // 30, and start 20 is not past 25, so rows 20 to 24; page 4 has start 30 past 25,
                // so pagenum becomes 25 / 10 = 2 and rows 20 to 24 are shown.
                if (simpleBeanList.size() > rownum) {
                    if (pagenum != 1) {
                        int end = pagenum * rownum;
                        // A page number of 0 or below gives end below 1, and nothing is shown.
                        if (end < 1) {
                            return;
                        }
                        if (end < simpleBeanList.size()) {
                            simpleBeanList = simpleBeanList.subList((pagenum - 1) * rownum, pagenum * rownum);
                        } else {
                            if ((pagenum - 1) * rownum > simpleBeanList.size()) {
                                pagenum = simpleBeanList.size() / rownum;
                                simpleBeanList = simpleBeanList.subList(pagenum * rownum, simpleBeanList.size());
                            } else {
                                // With exactly 20 rows on page 3 the start, 20, is not past the
                                // size, so this slice is empty and the check below leaves the
                                // adapter untouched.
                                simpleBeanList = simpleBeanList.subList((pagenum - 1) * rownum, simpleBeanList.size());
                            }
                        }
                    } else {
                        if (simpleBeanList.size()>=rownum){
                            simpleBeanList = simpleBeanList.subList(0, rownum);
                        }
                    }
                }

                // An empty slice is not passed on, so the list keeps whatever it showed before.
                if (simpleBeanList.size() != 0) {
                    addtaskListAdapter.setData(simpleBeanList);
                    addtaskListAdapter.notifyDataSetChanged();
                }
            } else if (what == 5) {
                Toast.makeText(getActivity(), "上传本地任务失败", Toast.LENGTH_LONG).show();
                loadLocalDatas();
            } else if (what == 6) {
                Toast.makeText(getActivity(), "上传本地任务成功", Toast.LENGTH_LONG).show();
                analysisData();
            }
        }
    };
    private AddtaskListAdapter  addtaskListAdapter;
    private int                 selectPosition           = -1;

    /**
     * Takes no arguments; all state starts from the field defaults.
     */
    public static TaskListFragment newInstance() {
        TaskListFragment instance = new TaskListFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData runs here, so every time the view is created a new request cycle starts.
        parentView = inflater.inflate(R.layout.fragment_task_list, container, false);
        initView();
        initData();
        return parentView;
    }

    private void initView() {
        refreshLayout = (SKRPullRefreshLayout) parentView.findViewById(R.id.fg_refresh_Layout);
        refreshLayout.setOnStartListener(this);
        recyclerView = (RecyclerView) parentView.findViewById(R.id.recycler_view_address);
        no_task_msg = parentView.findViewById(R.id.no_task_msg);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        emptyLayoutView = parentView.findViewById(R.id.view_empty_list_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initData() {

        // The adapter is reused if the fragment keeps it across view recreation, and is only
        // rebound to the new RecyclerView.
        if (addtaskListAdapter == null) {
            addtaskListAdapter = new AddtaskListAdapter(getActivity());
        }
        addtaskListAdapter.setOnItemClickLitener(this);
        recyclerView.setAdapter(addtaskListAdapter);
        // The first load always asks for page 1, whatever page was in view before.
        pagenum = 1;
        requestData();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Taps closer than 1000 ms to the last accepted one are dropped. Example: tap at 0 ms
        // accepted, tap at 600 ms dropped, tap at 1200 ms accepted and becomes the new reference.
        if (proClickTime == 0) {
            proClickTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - proClickTime < 1000) {
                // 点击太快不做任何处理
                return;
            } else {
                proClickTime = System.currentTimeMillis();
            }
        }
        if (addtaskListAdapter != null) {
            // Remembered so onActivityResult knows which row to reload.
            selectPosition = position;
            TaskSimpleBean taskSimpleBean = addtaskListAdapter.getData().get(position);
            Intent intent = new Intent(getActivity(), TaskFormActivity.class);
            intent.putExtra("bean", taskSimpleBean);
            // Request code 1 is the one onActivityResult checks.
            startActivityForResult(intent, 1);

        }
    }

    public int dip2px(float dpValue) {
        // Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before
        // the cast. Example: density 2.0 and 10 dp give 20.5, cast to 20.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void updateData(ItemBean bean) {
        String department_bh = bean.getDepartment_bh();
        String department_name = bean.getDepartment_name();
        // Stores the choice as "bh_name" under one settings key, then restarts the list from page
        // 1 with the adapter emptied.
        AppSettings.getInstance().putString("address_org_list_select_item", department_bh + "_" + department_name);
        addtaskListAdapter.clearData();
        pagenum = 1;
        requestData();
    }

    // 下拉刷新
    @Override
    public void onStartRefresh(SKRPullRefresh refreshView) {
        // Pulling down steps back one page with a floor of 1. Examples: 3 becomes 2, 1 stays 1, 0
        // becomes 1.
        if (pagenum > 1) {
            pagenum--;
        }
        if (pagenum <= 0) {
            pagenum = 1;
        }
        // When this check reports the network as not usable, the indicator is stopped and stored
        // rows are shown instead of asking the server.
        if (DownloadConditionUtils.getInstance().isNetConditionNotOkWidthDialog(getActivity())) {
            stopRefreshOrLoadMore();
            loadLocalDatas();
            return;
        }

        // Refresh goes through the update check rather than straight to the page fetch, so the
        // server's status decides whether the table is wiped.
        analysisData();
    }

    // 加载更多
    @Override
    public void onStartLoadmore(SKRPullRefresh refreshView) {
        isloadMore = true;
        // A page of 0 is raised to 1 before the increment, so load-more never asks for a page
        // below 2. Example: 0 becomes 1, then 2.
        if (pagenum <= 0) {
            pagenum = 1;
        }
        pagenum++;
        if (DownloadConditionUtils.getInstance().isNetConditionNotOkWidthDialog(getActivity())) {
            stopRefreshOrLoadMore();
            loadLocalDatas();
            return;
        }
        analysisData();
    }

    /***
     * 请求数据
     */

    public void requestData() {
        // Offline, only stored rows are shown. Online, pending uploads go first and the update
        // check waits until they finish: message 6 starts it, while message 5 shows stored rows
        // instead.
        if (DownloadConditionUtils.getInstance().isNetConditionNotOkWidthDialog(getActivity())) {
            loadLocalDatas();
            return;
        } else {
            // Rows with dataType '3' are the ones waiting to be sent; a row that uploads fully is
            // rewritten with dataType '2' and is not picked up again.
            uploadCancelTaskSimpleBeans = DBManager.getInstance().getBusinessTaskDatabaseOperations().selectBySql("SELECT * FROM  TABLE_TASK_CONTENT where dataType = '3'");
            if (uploadCancelTaskSimpleBeans.size() > 0) {
                showLoadingDialog("任务提交中....");
                uploadTaskBeas(uploadCancelTaskSimpleBeans);
            } else {
                analysisData();
            }
        }
    }

    /**
     * The pending rows from the last requestData; the upload itself works on the list passed to
     * it.
     */
    private List<TaskSimpleBean> uploadCancelTaskSimpleBeans;

    /***
     * 上传本地任务
     *
     * @param uploadCancelTaskSimpleBeans
     */
    private void uploadTaskBeas(final List<TaskSimpleBean> uploadCancelTaskSimpleBeans) {
        // The serial executor runs the blocking uploads off the main thread, one after another
        // with any other serial AsyncTask work in the process.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                uploadTaskText(uploadCancelTaskSimpleBeans);
            }
        });
    }

    private void analysisData() {
        // Offline this returns at once, without showing the dialog or touching the refresh
        // indicator.
        if (!DownloadConditionUtils.getInstance().isNetConnect()) {
            return;
        } else {
            showLoadingDialog("任务更新状态请求中...");
        }
        // Empty when no user is logged in or the user has no id; the dialog opened just above is
        // closed before the message is shown.
        String userID = UserManager.getInstance().getXhUser() == null ? null : UserManager.getInstance().getXhUser().getUser_id();
        if (TextUtils.isEmpty(userID)) {
            dismissLoadingDialog();
            DialogUtils.showMessage(getActivity(), "用户userID为空，无法请求任务。");
            return;
        }
        // This thread only builds and enqueues the call; the callbacks below run on OkHttp's own
        // threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client with a 3-second connect timeout is built for every request in this
                // class.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000L, TimeUnit.MILLISECONDS).build();
                String urlStr = HttpConstatnt.ROOT_IP_PORT_ROOT + HttpConstatnt.ROOT_TASK_SERVICE + "hasUpdateRecord";
                JSONObject params = new JSONObject();
                params.put("systemCode", getString(R.string.mapzone_id));
                params.put("userId", userID);
                // The time sent is the one stored by the previous successful call, or "0" the first
                // time. The new time is stored only once the server answers with code 1000.
                String lastUpdateTime = AppSettings.getInstance().getString("TASKUPDATETIME", "0"); // 第一次
                Date updateTime = new Date();
                // The time is taken before the request is sent, so the value stored on success is
                // the moment of asking, not of answering.
                String format = ConcurrentDateUtil.format(updateTime);
                params.put("updateTime", lastUpdateTime);

                Logger.log(TagUtils.getInstance().getTAG() + "任务请求参数：" + params.toString() + "  " + urlStr);
                MediaType JSON = MediaType.parse("application/json;charset=utf-8");
                RequestBody body = RequestBody.create(JSON, params.toString());
                Request request = new Request.Builder().url(urlStr).post(body).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failure closes the dialog and stops the refresh indicator; the list is
                        // left as it is.
                        dismissLoadingDialog();
                        stopRefreshOrLoadMore();
                        Logger.log(TagUtils.getInstance().getTAG() + "任务请求更新状态：" + " 失败   " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        dismissLoadingDialog();
                        String message = response.message();
                        Logger.log(TagUtils.getInstance().getTAG() + "任务请求更新状态：" + message);
                        int code = response.code();
                        // Only HTTP 200 reaches the body; any other code closes the response and
                        // just stops the indicator.
                        if (code != 200) {
                            response.close();
                            stopRefreshOrLoadMore();
                            Logger.log(TagUtils.getInstance().getTAG() + "任务请求更新状态：" + message + "    " + code);
                        } else {
                            String result = response.body().string();
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            // The dialog is already dismissed here, and a body without "code" ends
                            // the call without any further step.
                            if (jsonObject.containsKey("code")) {
                                String code1 = (String) jsonObject.get("code");
                                if (code1.equalsIgnoreCase("1000")) {
                                    AppSettings.getInstance().putString("TASKUPDATETIME", format);
                                    if (jsonObject.containsKey("datas")) {
                                        JSONObject datas = (JSONObject) jsonObject.get("datas");

                                        if (datas.containsKey("status")) {
                                            // Appending "" turns the status into text whether the
                                            // server sent a number or a string, so the handler can
                                            // compare it against "1" and "0".
                                            String status = datas.get("status") + "";
                                            Message message1 = Message.obtain();
                                            message1.what = 1;
                                            message1.obj = status;
                                            handler.sendMessage(message1);
                                        }
                                    }
                                } else {
                                    Logger.log(TagUtils.getInstance().getTAG() + "任务请求更新状态：" + message);
                                    // Any server code other than 1000 hides the list and shows the
                                    // empty layout.
                                    stopRefreshOrLoadMore();
                                    addErrorLayout();
                                }
                            }
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Full reload of one page: the whole table is cleared on the calling thread before the request
     * goes out, so stored rows are gone even if the request then fails.
     */
    private void loadNetDatas() {

        // 清除本地任务数据
        DBManager.getInstance().getBusinessTaskDatabaseOperations().execSQL("delete  FROM  TABLE_TASK_CONTENT");
        showLoadingDialog("最新任务请求中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlStr = HttpConstatnt.ROOT_IP_PORT_ROOT + HttpConstatnt.ROOT_TASK_SERVICE + "getTaskListByUserId";
                // Assumes a logged-in user; there is no null check here as there is in
                // analysisData.
                String user_id = UserManager.getInstance().getXhUser().getUser_id();
                Date updateTime = new Date();
                String format = ConcurrentDateUtil.format(updateTime);
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000L, TimeUnit.MILLISECONDS).build();
                JSONObject params = new JSONObject();
                params.put("systemCode", getString(R.string.mapzone_id));
                params.put("userId", user_id);
                params.put("pageSize", rownum);
                // The page number is read when this thread runs, so a change made in between is
                // what gets sent.
                params.put("pageIndex", pagenum);
                // A fixed early start and the current time as end ask for tasks over the whole
                // period.
                params.put("startTime", "1970-01-01 01:01:01");
                params.put("endTime", format);

                Logger.log(TagUtils.getInstance().getTAG() + "任务请求参数：" + params.toString() + "  " + urlStr);

                MediaType JSON = MediaType.parse("application/json;charset=utf-8");
                RequestBody body = RequestBody.create(JSON, params.toString());
                Request request = new Request.Builder().url(urlStr).post(body).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.log(TagUtils.getInstance().getTAG() + "任务请求失败，服务器返回错误：" + e.toString());
                        dismissLoadingDialog();
                        stopRefreshOrLoadMore();
                        Activity activity = TaskListFragment.this.getActivity();
                        // The error dialog is shown only while the activity is not finishing.
                        if (!activity.isFinishing()) {
                            DialogUtils.showMessage(activity, "任务请求失败，服务器返回错误：" + e.toString());
                        }
                        // The empty layout replaces the list only when nothing is displayed at
                        // all; an existing list stays visible after a failure.
                        if (addtaskListAdapter.getItemCount() == 0) {

                            addErrorLayout();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String result = response.message();
                            Log.i(StringUtils.TAG, "result: " + result);
                            dismissLoadingDialog();
                            stopRefreshOrLoadMore();
                            String result1 = response.body().string();
                            JSONObject jsonObject = JSONObject.parseObject(result1);
                            // getJsonValue returns "" when "code" is missing, so such a body falls
                            // through to the log-only branch.
                            if (getJsonValue(jsonObject, "code").equalsIgnoreCase("1000")) {
                                Logger.log(TagUtils.getInstance().getTAG() + "任务请求成功,结果：" + result);
                                if (jsonObject.containsKey("datas")) {
                                    // A "datas" value that reads as empty text ends the callback
                                    // without message 2, leaving the list as it was.
                                    if (TextUtils.isEmpty(jsonObject.getString("datas"))) {
                                        return;
                                    }
                                    JSONObject datas = (JSONObject) jsonObject.get("datas");
                                    if (datas.containsKey("tasks")) {
                                        JSONArray tasks = datas.getJSONArray("tasks");
                                        // Each task is stored as it comes; message 2 is sent only
                                        // once all of them are stored.
                                        for (int i = 0; i < tasks.size(); i++) {
                                            JSONObject jsonObject1 = tasks.getJSONObject(i);
                                            // 保存服务的参数
                                            TaskHelper.getTaskHelper().insertByJson(jsonObject1);
                                        }

                                        Message message = Message.obtain();
                                        message.what = 2;
                                        handler.sendMessage(message);
                                    }
                                } else {
                                    DialogUtils.showMessage(TaskListFragment.this.getActivity(), "任务请求成功，但是服务器返回数据错误（data没有数据）。");
                                }
                            } else {
                                Logger.log(TagUtils.getInstance().getTAG() + "任务请求失败,结果：" + " code " + getJsonValue(jsonObject, "code"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Same request as loadNetDatas but without clearing the table first; for status "1" the
     * handler has already cleared it before calling this.
     */
    private void loadNetDatasOnRefresh() {

        showLoadingDialog("最新任务请求中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlStr = HttpConstatnt.ROOT_IP_PORT_ROOT + HttpConstatnt.ROOT_TASK_SERVICE + "getTaskListByUserId";
                String user_id = UserManager.getInstance().getXhUser().getUser_id();
                Date updateTime = new Date();
                String format = ConcurrentDateUtil.format(updateTime);
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000L, TimeUnit.MILLISECONDS).build();
                JSONObject params = new JSONObject();
                params.put("systemCode", getString(R.string.mapzone_id));
                params.put("userId", user_id);
                params.put("pageSize", rownum);
                params.put("pageIndex", pagenum);
                params.put("startTime", "1970-01-01 01:01:01");
                params.put("endTime", format);
                MediaType JSON = MediaType.parse("application/json;charset=utf-8");
                RequestBody body = RequestBody.create(JSON, params.toString());
                Request request = new Request.Builder().url(urlStr).post(body).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.log(TagUtils.getInstance().getTAG() + "任务请求失败，服务器返回错误：" + e.toString());
                        dismissLoadingDialog();
                        stopRefreshOrLoadMore();
                        // The failure dialog is posted to the main thread because this callback
                        // runs on an OkHttp thread.
                        TaskListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showMessage(TaskListFragment.this.getActivity(), "任务请求失败，服务器返回错误：" + e.toString());
                            }
                        });
                        if (addtaskListAdapter.getItemCount() == 0) {

                            addErrorLayout();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String result = response.message();
                            Log.i(StringUtils.TAG, "result: " + result);
                            Logger.log(TagUtils.getInstance().getTAG() + "任务请求成功,结果：" + result);
                            dismissLoadingDialog();
                            stopRefreshOrLoadMore();
                            String result1 = response.body().string();
                            JSONObject jsonObject = JSONObject.parseObject(result1);
                            if (getJsonValue(jsonObject, "code").equalsIgnoreCase("1000")) {
                                if (jsonObject.containsKey("datas")) {
                                    if (TextUtils.isEmpty(jsonObject.getString("datas"))) {
                                        return;
                                    }
                                    JSONObject datas = (JSONObject) jsonObject.get("datas");
                                    if (datas.containsKey("tasks")) {
                                        final JSONArray tasks = datas.getJSONArray("tasks");
                                        // An empty page moves back one page so message 2 shows the
                                        // last page that has rows. Example: page 3 returns no
                                        // tasks, pagenum becomes 2, and rows 10 to 19 of the
                                        // stored table are shown.
                                        if (tasks.size() == 0) {
                                            if (pagenum > 1) {
                                                pagenum--;
                                            }
                                        }
                                        for (int i = 0; i < tasks.size(); i++) {
                                            JSONObject jsonObject1 = tasks.getJSONObject(i);
                                            // 保存服务的参数
                                            TaskHelper.getTaskHelper().insertByJson(jsonObject1);
                                        }

                                        Message message = Message.obtain();
                                        message.what = 2;
                                        handler.sendMessage(message);
                                    }
                                    dismissLoadingDialog();
                                    stopRefreshOrLoadMore();
                                } else {
                                    DialogUtils.showMessage(TaskListFragment.this.getActivity(), "任务请求成功，但是服务器返回数据错误（data没有数据）。");
                                }
                            } else {
                                Logger.log(TagUtils.getInstance().getTAG() + "任务请求成功,结果：" + " code " + getJsonValue(jsonObject, "code"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Offline path: slices the stored rows by pagenum with the same rules as message 2, but on
     * page 1 it also empties the adapter first. With no user it only shows a message.
     */
    private void loadLocalDatas() {
        if (UserManager.getInstance().getXhUser() != null) {
            List<TaskSimpleBean> simpleBeanList = DBManager.getInstance().getBusinessTaskDatabaseOperations().selectAll();
            if (simpleBeanList.size() > 0) {
                // Switches back from the empty layout when there are rows to show.
                showListView();

                if (pagenum == 1) {
                    addtaskListAdapter.clearData();
                }
                if (simpleBeanList.size() > rownum) {
                    if (pagenum == 1) {
                        if (simpleBeanList.size() < rownum) {
                            simpleBeanList = simpleBeanList.subList(0, simpleBeanList.size());
                        } else {
                            simpleBeanList = simpleBeanList.subList(0, rownum);
                        }
                    } else {
                        // end is taken before the step back below, so it still uses the old page.
                        // Example with 25 rows on page 5: end is 50, start 40 is past 25 so
                        // pagenum becomes 4; end 50 is not below 25, start 30 is past 25, so
                        // pagenum becomes 2 and rows 20 to 24 are shown.
                        int end = pagenum * rownum;
                        if (simpleBeanList.size() < (pagenum - 1) * rownum) {//删除本地一页数据判断
                            if (pagenum > 1) {
                                pagenum--;
                            }
                        }
                        if (end < 1) {
                            return;
                        }
                        if (end < simpleBeanList.size()) {
                            simpleBeanList = simpleBeanList.subList((pagenum - 1) * rownum, end);
                        } else {

                            if ((pagenum - 1) * rownum > simpleBeanList.size()) {//加载更多判断
                                pagenum = simpleBeanList.size() / rownum;
                                simpleBeanList = simpleBeanList.subList(pagenum * rownum, simpleBeanList.size());
                            } else {
                                simpleBeanList = simpleBeanList.subList((pagenum - 1) * rownum, simpleBeanList.size());
                            }
                        }
                    }

                }
                addtaskListAdapter.setData(simpleBeanList);
                addtaskListAdapter.notifyDataSetChanged();
            } else {
                // Same empty-table handling as message 2, except that here the worker thread
                // lowers pagenum itself after 500 ms, whatever its value then.
                if (!DownloadConditionUtils.getInstance().isNetConnect()) {
                    Toast.makeText(getActivity(), "请连接网络获取任务！", Toast.LENGTH_LONG).show();
                    return;
                }

                if (pagenum > 1) {
                    analysisData();
                } else if (pagenum == 1) {
                    analysisData();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                pagenum--;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else if (pagenum == 0) {
                    if (DownloadConditionUtils.getInstance().isNetConnect()) {
                        Toast.makeText(getActivity(), "没有获取到任务！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            DialogUtils.showMessage(getActivity(), "获取当前用户失败，无法加载任务列表。");
        }
    }

    /**
     * Runs on a background thread with blocking execute calls, one task after another. The first
     * failure sends message 5 and stops, leaving later tasks at dataType '3'. Message 6 is sent
     * only after the last task succeeds. An exception ends the loop and sends message 5.
     */
    private void uploadTaskText(List<TaskSimpleBean> uploadCancelTaskSimpleBeans) {
        try {
            for (int j = 0; j < uploadCancelTaskSimpleBeans.size(); j++) {
                final TaskSimpleBean useTaskBean = uploadCancelTaskSimpleBeans.get(j);
                String taskId = useTaskBean.getTaskId();
                // Both the text upload and uploadTaskAdjunct look attachments up by the task id
                // quoted through toSqlLiteral.
                String where1 = "MAIN_BODY_GUID = " + toSqlLiteral(taskId);
                // Fetched before the text upload only to decide whether uploadTaskAdjunct has to
                // run for this task.
                ArrayList<AdjunctBean> adjunctBeenList = AdjunctManager.getInstance().queryAdjuncts(where1);
                String urlStr = HttpConstatnt.ROOT_IP_PORT_ROOT + HttpConstatnt.ROOT_TASK_SERVICE + "uploadTask";
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000L, TimeUnit.MILLISECONDS)
                        .build();
                JSONObject params = new JSONObject();
                params.put("systemCode", getString(R.string.mapzone_id));
                params.put("taskId", useTaskBean.getTaskId());
                params.put("allotedUserId", useTaskBean.getAllotedUserId());
                params.put("allotedUserName", useTaskBean.getAllotedUserName());
                params.put("allotedPosition", useTaskBean.getAllotedPosition());
                params.put("allotedDescribe", useTaskBean.getAllotedDescribe());
                params.put("allotedSystemCode", useTaskBean.getAllotedSystemCode());// 分配单位id
                params.put("allotedSystemName", useTaskBean.getAllotedSystemName());// 分配单位名称
                params.put("doTaskTime", useTaskBean.getDoTaskTime());//操作时间
                MediaType json = MediaType.parse("application/json;charset=utf-8");
                RequestBody body = RequestBody.create(json, params.toString());
                Request request = new Request.Builder().url(urlStr).post(body).build();
                Call call = client.newCall(request);
                // A blocking call, which works here because this method runs on the serial
                // executor thread.
                Response response = call.execute();
                int code = response.code();
                if (code == 200) {
                    String result1 = response.body().string();
                    JSONObject jsonObject = JSONObject.parseObject(result1);
                    if (jsonObject.containsKey("code")) {
                        String code1 = (String) jsonObject.get("code");
                        // Only server code 1000 counts as success for the text; any other code, or
                        // a missing code, ends the whole batch with message 5.
                        if (code1.equalsIgnoreCase("1000")) {
                            Logger.log(TagUtils.getInstance().getTAG() + "任务提交文本成功 tasmName->" + useTaskBean.getBatchName());
                            if (adjunctBeenList.size() > 0) {
                                boolean isUploadAdjunct = uploadTaskAdjunct(useTaskBean);
                                if (isUploadAdjunct) {
                                    // 上传附件成功
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            useTaskBean.setDataType("2");
                                            ContentValues values = DBManager.getInstance().getBusinessTaskDatabaseOperations().buildValuesByBusiness(useTaskBean);
                                            DBManager.getInstance().getBusinessTaskDatabaseOperations().updateBy(values, "taskId  = ?", new String[]{useTaskBean.getTaskId()});
                                        }
                                    });
                                    // Message 6 is sent only from the last index. Example with 3
                                    // pending tasks: j = 2 sends it, and it is only reached if
                                    // tasks 0 and 1 succeeded.
                                    if (j == uploadCancelTaskSimpleBeans.size() - 1) {
                                        dismissLoadingDialog();
                                        handler.sendEmptyMessage(6);
                                    }
                                } else {
                                    dismissLoadingDialog();
                                    handler.sendEmptyMessage(5);
                                    return;
                                }
                            } else {
                                // 没有附件
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        useTaskBean.setDataType("2");
                                        ContentValues values = DBManager.getInstance().getBusinessTaskDatabaseOperations().buildValuesByBusiness(useTaskBean);
                                        DBManager.getInstance().getBusinessTaskDatabaseOperations().updateBy(values, "taskId  = ?", new String[]{useTaskBean.getTaskId()});
                                    }
                                });
                                if (j == uploadCancelTaskSimpleBeans.size() - 1) {
                                    dismissLoadingDialog();
                                    handler.sendEmptyMessage(6);
                                }
                            }
                        } else {
                            // 上传数据失败
                            dismissLoadingDialog();
                            handler.sendEmptyMessage(5);
                            return;
                        }

                    } else {
                        //上传数据失败
                        dismissLoadingDialog();
                        handler.sendEmptyMessage(5);
                        return;
                    }
                } else {
                    response.close();
                    dismissLoadingDialog();
                    handler.sendEmptyMessage(5);
                    return;
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Returns true only when the last attachment in the list is uploaded and the server answers
     * status true. A false status, a missing status, a non-200 reply or an exception returns false
     * at once. A missing file skips that attachment and the loop goes on. If the last one is
     * skipped, the result is false even when earlier ones went up.
     */
    private boolean uploadTaskAdjunct(TaskSimpleBean useTaskBean) {

        boolean isuploadSuccess = false;
        String taskId = useTaskBean.getTaskId();
        String where1 = "MAIN_BODY_GUID = " + toSqlLiteral(taskId);
        ArrayList<AdjunctBean> adjunctBeenList = AdjunctManager.getInstance().queryAdjuncts(where1);
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000L, TimeUnit.MILLISECONDS)
                .build();
        for (int i = 0; i < adjunctBeenList.size(); i++) {
            AdjunctBean adjunctBean = adjunctBeenList.get(i);
            String requestURL = "";
            // Attachment type 1 goes to the image upload endpoint; every other type goes to the
            // general uploader.
            if (adjunctBean.getAdjunctType() == 1) {
                requestURL = HttpConstatnt.ROOT_IP_PORT + "/fileserver/newImgfile/imgupload.do";
            } else {
                requestURL = HttpConstatnt.ROOT_IP_PORT + "/fileserver/newUpload/uploader";
            }
            // The file is looked for under the task's picture folder using the stored attachment
            // name.
            String path = getMZPicturePath(adjunctBean) + File.separator + adjunctBean.getAdjunctName();
            final File file = new File(path);
            if (file.exists()) {

                try {
                    MultipartBody.Builder multipartBody = new MultipartBody.Builder();
                    multipartBody.setType(MultipartBody.FORM);
                    RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                    multipartBody.addFormDataPart("file", file.getName(), fileBody);
                    // The form field mzguid carries the allotted id, not the task id.
                    multipartBody.addFormDataPart("mzguid", "" + useTaskBean.getAllotedId());
                    multipartBody.addFormDataPart("tableName", "PT_ONETASK_TASKRESULTS");

                    Request request = new Request.Builder().url(requestURL).post(multipartBody.build()).build();
                    Logger.log(TagUtils.getInstance().getTAG() + "服务附件上传参数   " + file.getName() + "  " + useTaskBean.getAllotedId());
                    Call call = client.newCall(request);
                    Response response = call.execute();
                    if (response.code() == 200) {
                        String result = response.body().string();
                        JSONObject jsonObject = JSONObject.parseObject(result);
                        if (jsonObject.containsKey("status")) {
                            // A status that is present but not a Boolean fails the cast, and the
                            // catch below turns that into false.
                            Boolean status = (Boolean) jsonObject.get("status");
                            if (status) {
                                Logger.log(TagUtils.getInstance().getTAG() + "附件上传成功:fileName" + file.getName());
                                // Success is recorded only at the last index; earlier attachments
                                // just let the loop continue.
                                if (i == adjunctBeenList.size() - 1) {
                                    isuploadSuccess = true;
                                }
                            } else {
                                Logger.log(TagUtils.getInstance().getTAG() + "服务附件上传失败：" + file.getName());
                                return isuploadSuccess;
                            }
                        } else {
                            return isuploadSuccess;
                        }
                    } else {
                        response.close();
                        Logger.log(TagUtils.getInstance().getTAG() + "服务附件上传失败：" + file.getName());
                        return isuploadSuccess;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }

        }
        return isuploadSuccess;
    }

    /**
     * Wraps a value as a single-quoted SQL literal, doubling any quote inside it. Example: a'b
     * becomes 'a''b'. A null value becomes the text null inside quotes.
     */
    private static String toSqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public void showLoadingDialog(String title) {
        // A dialog that is already showing is kept and shown again, so its title does not change.
        // Example: while the update-check dialog is up, loadNetDatasOnRefresh keeps that dialog
        // and its text.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new CustomProgressDialog2(getActivity(), title, R.anim.frame);
        }
        dialog.show();
    }

    public void dismissLoadingDialog() {

        // Does nothing when no dialog was created or it is already closed, so repeated calls from
        // several callbacks are harmless.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    /***
     * 停止上拉加载更多，下拉刷新
     */
    private void stopRefreshOrLoadMore() {
        // Posted to the main thread so it can be called from OkHttp and worker threads; it needs
        // the fragment to still be attached, since getActivity is used directly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.stopRefresh();
                    refreshLayout.stopLoadmore();
                }
            }
        });
    }

    public void addErrorLayout() {
        // Hides the whole refresh layout, so pull and load-more gestures are unavailable until
        // showListView runs again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyLayoutView.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        });

    }
    /**
     * Reverse of addErrorLayout; loadLocalDatas calls it whenever stored rows exist.
     */
    public void showListView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyLayoutView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Returns the value as text, so a numeric 1000 and a string "1000" compare the same; a missing
     * key gives "".
     */
    public String getJsonValue(JSONObject jsonObject, String key) {
        if (jsonObject.containsKey(key)) {
            Object status = jsonObject.get(key);
            return status.toString();
        }
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult", resultCode + "    " + requestCode);
        // The row is reloaded for request code 1 whatever the result code, so edits saved in the
        // form show up even after a back press.
        if (requestCode == 1) {
            // 任务填报回来需要更新一下某条数据状态
            if (selectPosition != -1) {
                TaskSimpleBean taskSimpleBean = addtaskListAdapter.getData().get(selectPosition);
                String mzguid = taskSimpleBean.getMzguid();
                // The fresh copy is found by mzguid and replaces the adapter entry in place, and
                // only that row is redrawn.
                TaskSimpleBean taskSimpleBean1 = DBManager.getInstance().getBusinessTaskDatabaseOperations().selectByKey(mzguid);
                addtaskListAdapter.getData().set(selectPosition, taskSimpleBean1);
                addtaskListAdapter.notifyItemChanged(selectPosition);
            }
        }
    }

    /**
     * Builds root/附件/TABLE_TASK_CONTENT/<main body guid>/照片/ from the app's root path setting.
     */
    public String getMZPicturePath(AdjunctBean bean) {
        return AppSettings.getInstance().getRootPath() + File.separator + "附件" + File.separator
                + "TABLE_TASK_CONTENT" + File.separator + bean.getMainBodyGuid() + "/照片/";
    }

    /**
     * Part of the refresh view callbacks; no action on success.
     */
    @Override
    public void onSuccess(View view) {

    }

    /**
     * Each pulling callback from the refresh view starts a whole requestData cycle, uploads
     * included.
     */
    @Override
    public void onPulling(View view, float distance) {
        requestData();
    }

    /**
     * Part of the refresh view callbacks; no action on reset.
     */
    @Override
    public void onReset(View view) {

    }

    /**
     * Part of the refresh view callbacks; no action on failure.
     */
    @Override
    public void onFailed(View view) {

    }

    /**
     * Part of the refresh view callbacks; the refresh itself is handled in onStartRefresh.
     */
    @Override
    public void onRefresh(View view) {

    }
}
