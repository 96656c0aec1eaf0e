/*
 * Pages a server-side event list into a RecyclerView for an admin screen. It filters by event type
 * (mapped to a status code), event key, and the host activity's department and date range.
 * loadData is the single loading path: it first checks the network, then consumes a one-shot JSON
 * string handed in through setJsonData, or otherwise requests page pageIndex of size pageSize.
 * Refresh, resume and updateQuery reset pageIndex to 1 and load-more increments it; a network
 * abort or a request failure rolls an increment back. Page 1 results replace the list, and later
 * pages are appended.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHAdminEventListActivity;
import com.zallabex.zmnmodule.adapter.EventListAdapter;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.utils.net.ZmnBusinessForRequest;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.refresh.PullRefreshEvents;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.NetworkChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdminEventListFragment extends BaseFragment implements PullRefreshEvents.RefreshListener {

    /**
     * Set in onFragmentCreate by casting the host. It supplies the department and date range for
     * each request.
     */
    private XHAdminEventListActivity activity;
    private SKRPullRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View emptyLayout;
    private EventListAdapter adapter;
    private LoadingDialog progressDialog;
    /**
     * Filter name translated to a server status code by getStatusCode.
     */
    private String eventType = "admin_disposal_event_all";
    private View rootView;
    /**
     * One-shot data. When it is non-empty, the next loadData uses it instead of a request, then
     * clears it.
     */
    private String jsonData;
    private String eventKey;
    private int pageIndex = 1; // 当前页码
    private int pageSize = 10; // 每页显示的数量

    /**
     * Unrecognised types fall back to "10", the same code as the all-events type.
     */
    private String getStatusCode() {
        if (eventType.equalsIgnoreCase("admin_disposal_event_all")) {
            return "10";
        } else if (eventType.equalsIgnoreCase("admin_disposal_event_not_disposal")) {
            return "0";
        } else if (eventType.equalsIgnoreCase("admin_disposal_event_disposal")) {
            return "2";
        } else {
            return "10";
        }
    }


    private void initAdapter() {
        adapter = new EventListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // The first load runs at view creation, and onFragmentResume loads page 1 again through
        // refreshData.
        loadData();
    }

    private void initViews() {
        refreshLayout = rootView.findViewById(R.id.fg_refresh_Layout);
        refreshLayout.setOnStartListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_view_admin_disposal_event);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(llm);
        this.emptyLayout = rootView.findViewById(R.id.view_empty_list_layout);
    }

    private void loadData() {
        // 检查网络连接
        if (NetworkChecker.getInstance().checkNetworkAndTip(getActivity())) {
            finishRefresh();
            // Page 1 is never decremented, so pageIndex stays at least 1.
            if (pageIndex > 1) {
                pageIndex--;
            }
            if (adapter.getItemCount() == 0) {
                showEmptyView();
            }
            return;
        }
        if (!TextUtils.isEmpty(jsonData)) {
            finishRefresh();
            String string = jsonData;
            // Expects a body shaped like {"data":{"events":[...]}}, and the same shape is read in
            // onSuccess.
            Object jsonObject = JSON.parseObject(string).get("data");
            JSONArray jsonArray = ((JSONObject) jsonObject).getJSONArray("events");
            // An empty page shows the empty view only when nothing is listed; otherwise a toast
            // says everything is loaded. jsonData is cleared in both cases.
            if (jsonArray == null || jsonArray.size() == 0) {
                if (adapter.getItemCount() == 0) {
                    showEmptyView();
                } else {
                    com.calvira.dradavo.util.ToastUtil.show(getActivity(), "数据已全部加载完！");
                }
                jsonData = "";
                return;
            }
            List<BusinessContentBean> items = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject event = (JSONObject) jsonArray.get(i);
                items.add(parseBusinessContent(event));
            }
            showList();
            // Page 1 replaces the current rows, and later pages are appended.
            if (pageIndex == 1) {
                adapter.clearData();
            }
            adapter.addData(items);
            // Cleared after use, so the next call goes to the server.
            jsonData = "";
            return;
        }
        showProgress("数据请求中...");
        // The request carries the session token, the department and date range from the host
        // activity, eventKey, and the status code for eventType.
        String authToken = UserSession.getInstance().getToken();
        String statusCode = getStatusCode();
        Log.e("requestData", "requestData: " + activity.getDepartment(2));
        // Page number and size travel as strings, e.g. the second load-more asks for page "3" with
        // size "10".
        new ZmnBusinessForRequest().getEventList2(authToken, activity.getDepartment(2), eventKey, String.valueOf(pageIndex), String.valueOf(pageSize), statusCode, activity.getStartDate(), activity.getEndDate(), new ResponseCallback() {
            @Override
            public void onSuccess(String responseCode, String responseBody) {
                Log.i(PhoneUtils.defaultValue, responseBody);
                dismissProgress();
                finishRefresh();
                if (TextUtils.isEmpty(responseBody)) {
                    showEmptyView();
                    return;
                }
                // The raw body is saved under the "searchhistory" setting before it is parsed.
                AppSettings.getInstance().putString("searchhistory", responseBody);
                Object jsonObject = JSON.parseObject(responseBody).get("data");
                JSONArray jsonArray = ((JSONObject) jsonObject).getJSONArray("events");
                if (jsonArray == null || jsonArray.size() == 0) {
                    // An empty later page keeps pageIndex as it is, so after an empty page 3 the
                    // next load-more requests page 4.
                    if (pageIndex == 1 || adapter.getItemCount() == 0) {
                        adapter.clearData();
                        showEmptyView();
                    } else {
                        com.calvira.dradavo.util.ToastUtil.show(getActivity(), "数据已全部加载完！");
                    }
                    return;
                }
                List<BusinessContentBean> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject event = (JSONObject) jsonArray.get(i);
                    items.add(parseBusinessContent(event));
                }
                showList();
                if (pageIndex == 1) {
                    adapter.clearData();
                }
                adapter.addData(items);
            }

            @Override
            public void onFailure(String errorMessage) {
                // The failure is logged with a formatted timestamp before any UI work.
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "事件请求失败，服务器返回错误：" + errorMessage);

                dismissProgress();
                finishRefresh();
                // Undoes the load-more increment so the failed page is retried next time.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                Activity activity = getActivity();
                // The alert is skipped once the host is gone or finishing.
                if (activity != null && !activity.isFinishing()) {
                    DialogUtils.showMessage(activity, "事件请求失败，服务器返回错误：" + errorMessage);
                }
                // Rows already listed stay visible after a failure; the empty view only appears
                // when none are listed.
                if (adapter.getItemCount() == 0) {
                    showEmptyView();
                }
            }

            @Override
            public void onActionResponse(String responseBody) throws IOException {

            }
        });
    }

    /**
     * Stops both indicators, since one loadData path serves refresh and load-more.
     */
    private void finishRefresh() {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
    }

    public void setJsonData(String data) {
        jsonData = data;
    }

    /**
     * The dialog is created once on first use and reused. The message argument is not passed to
     * it.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity(), "等待...", R.anim.frame);
        }
        progressDialog.show();
    }

    @Override
    public void onFragmentCreate(Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);
        activity = (XHAdminEventListActivity) getActivity();
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // param_Index defaults to the all-events type, while event_key stays null if absent.
            eventType = bundle.getString("param_Index", "admin_disposal_event_all");
            eventKey = bundle.getString("event_key");
        }
    }

    @Override
    public void onFragmentResume() throws Exception {
        super.onFragmentResume();
        // Each resume restarts from page 1, which relies on onFragmentCreateView having created
        // the adapter.
        refreshData();
    }

    /**
     * The whole refresh layout is hidden, so pull gestures are unavailable while the empty view
     * shows.
     */
    public void showEmptyView() {
        this.emptyLayout.setVisibility(View.VISIBLE);
        this.refreshLayout.setVisibility(View.GONE);
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showList() {
        this.emptyLayout.setVisibility(View.GONE);
        this.refreshLayout.setVisibility(View.VISIBLE);
    }

    public void refreshData() {
        this.pageIndex = 1;
        adapter.clearData();
        loadData();
    }


    public static AdminEventListFragment newInstance(String eventType, String eventKey) {
        AdminEventListFragment fragment = new AdminEventListFragment();
        Bundle args = new Bundle();
        args.putString("param_Index", eventType);
        args.putString("event_key", eventKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The first argument becomes eventType and the second becomes eventKey. Before the view
     * exists, the values are only stored and are used by the first load.
     */
    public void updateQuery(String eventState, String eventtype) {
        eventType = eventState;
        eventKey = eventtype;
        if (recyclerView != null && adapter != null) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            pageIndex = 1;
            loadData();
        }
    }

    @Override
    public void onRefresh(PullRefreshEvents source) {
        pageIndex = 1;
        loadData();
    }


    /**
     * Builds a bean from one event. lon becomes gpsX, lat becomes gpsY, and collection_time
     * becomes insertDate. The full event JSON is kept as the business JSON, the key comes from
     * this fragment's eventKey rather than the event, and the upload status is set empty.
     */
    private BusinessContentBean parseBusinessContent(JSONObject event) {
        Integer id = event.getInteger("id");
        String guid = event.getString("guid");
        Double lon = event.getDouble("lon");
        Double lat = event.getDouble("lat");
        String insertDate = event.getString("collection_time");
        String uploadDate = event.getString("upload_date");
        String businessContent = event.toJSONString();
        BusinessContentBean bean = new BusinessContentBean();
        bean.setId(id);
        bean.setBnusinessJson(businessContent);
        bean.setBnusinessKey(eventKey);
        bean.setBnusinessUid(guid);
        bean.setUploadLoadStatus("");
        bean.setGpsX(lon);
        bean.setGpsY(lat);
        bean.setUploadDate(uploadDate);
        bean.setInsertDate(insertDate);
        return bean;
    }

    @Override
    public View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_admin_disposal_event, container, false);
        // Views must exist first, because initAdapter immediately calls loadData, which uses
        // refreshLayout and recyclerView.
        this.initViews();
        this.initAdapter();
        return rootView;
    }

    @Override
    public void onLoadMore(PullRefreshEvents source) {
        // Advances the page before loading; a network abort or failure rolls it back.
        pageIndex++;
        loadData();
    }
}
