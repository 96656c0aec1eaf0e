/*
 * Shows a paged, pull-to-refresh contact list for one organization, with a tappable label that
 * opens a department popup to switch organization. The chosen organization is saved in AppSettings
 * as "id_name" and falls back to the logged-in user's organization; resolveOrgPart reads it for
 * both the label text and the request. onResume, a pull, a load-more or a new pick each set
 * pageIndex and then call loadOrgData. loadOrgData fetches that page with the session token and
 * either replaces the list (page 1) or appends to it. A failed load rolls pageIndex back and shows
 * the empty view only when no rows are listed.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.AddressAdapter;
import com.zallabex.zmnmodule.bean.AddressBean;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.listener.OnItemSelectedListener;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.refresh.PullRefreshEvents;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.utils.weight.DepartmentPopup;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.NetworkChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddressListFragment extends Fragment implements PullRefreshEvents.RefreshListener {
    private View rootView;

    /*通讯录部分*/
    private RecyclerView recyclerView;
    private AddressAdapter adapter;
    /**
     * Page to request, starting at 1. onRefresh and onOrgPicked reset it to 1 and onLoadMore
     * raises it. Each load that can't be sent or fails lowers it by one unless it is already 1, so
     * the next load-more asks for the same page again.
     */
    private int pageIndex = 1; // 分页页数
    private int pageSize = 12; // 每页几条数据
    private LoadingDialog progressDialog;
    private View emptyView;
    private TextView orgSelectorText;
    private SKRPullRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_address_list, container, false);
        // Registering a listener makes the root view clickable, so taps on its empty areas are
        // consumed here.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        initViews();
        return rootView;
    }

    private void initViews() {
        orgSelectorText = rootView.findViewById(R.id.tv_org_list_selector);
        refreshLayout = rootView.findViewById(R.id.fg_refresh_Layout);
        // Pull and load-more gestures on this layout call back into onRefresh and onLoadMore
        // below.
        refreshLayout.setOnStartListener(this);

        recyclerView = rootView.findViewById(R.id.recycler_view_address);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        orgSelectorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true result from checkNetworkAndTip is treated as no network, as in
                // loadOrgData, so the popup opens only when it returns false.
                if (NetworkChecker.getInstance().checkNetworkAndTip(getActivity())) {
                    return;
                }
                showOrgPopup(view);
            }
        });

        emptyView = rootView.findViewById(R.id.view_empty_list_layout);


    }

    /**
     * Gives a horizontal offset for the popup: the label's measured width plus 5dp, minus the
     * screen width. Example: a 300px label at density 2 (5dp is 10px) on a 1080px screen gives 310
     * - 1080 = -770. It needs the view to be measured already, since measured width is 0 before
     * layout.
     */
    private int computePopupX(View view) {
        // 获取屏幕宽度
        WindowManager windowManager = (WindowManager) getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        // 计算popup左上角的X坐标
        int popupLeft = (int) (
                (view.getMeasuredWidth() + dpToPx(5)) - screenWidth);
        return popupLeft;
    }

    private void showOrgPopup(View view) {
        // 显示 组织下拉框
        DepartmentPopup popup = new DepartmentPopup(getActivity());

        // 设置组织选择监听事件；
        popup.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, ItemBean itemBean) {
                // The popup closes on every selection; a null item stops there and leaves the
                // organization unchanged.
                popup.dismiss();
                if (itemBean == null) {
                    return;
                }
                onOrgPicked(itemBean);
            }
        });
        // 设置边沿修正
        int popupLeft = computePopupX(view);
        popup.showPopup(view, popupLeft, 0);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast: 5dp at density 2.75 is 13.75
     * + 0.5 = 14.25, which gives 14.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources()
                .getDisplayMetrics().density + 0.5f);
    }

    public static AddressListFragment newInstance() {
        return new AddressListFragment();
    }

    /**
     * Returns the stored organization name when index is 1, and the id for any other index. A
     * stored "A1_Sales" gives id "A1" and name "Sales", and only the text between the first and
     * second underscore becomes the name. A value with no underscore, or an empty id (including a
     * "_" saved when no user was logged in), falls back to the session user's organization. That
     * fallback is written back, so later calls read it directly.
     */
    private String resolveOrgPart(int index) {

        String mapValue = AppSettings.getInstance().getString("address_org_list_select_item");
        String orgId = "";
        String orgName = "";
        if (!TextUtils.isEmpty(mapValue)) {
            if (mapValue.contains("_")) {
                String[] splited = mapValue.split("_");
                if (splited.length >= 1) {
                    orgId = splited[0];
                    if (splited.length > 1) {
                        orgName = splited[1];
                    }
                }
            }
        }

        if (TextUtils.isEmpty(orgId)) {
            XhUser user = UserSession.getInstance().getUser();
            if (user == null) {
                orgId = "";
            } else {
                orgId = user.getOrg_bh();
            }
            if (user == null) {
                orgName = "";

            } else {
                orgName = user.getOrg_name();
            }
            AppSettings.getInstance().putString("address_org_list_select_item", orgId + "_" + orgName);
        }
        return index == 1 ? orgName : orgId;
    }

    /**
     * Saves the pick in the same "id_name" form that resolveOrgPart parses, then clears the rows
     * and reloads from page 1, so the request carries the new id.
     */
    private void onOrgPicked(ItemBean itemBean) {

        String orgId = itemBean.getDepartment_bh();
        String orgName = itemBean.getDepartment_name();
        AppSettings.getInstance().putString("address_org_list_select_item", orgId + "_" + orgName);
        orgSelectorText.setText(orgName);
        adapter.clearData();
        pageIndex = 1;
        loadOrgData();
    }


    /**
     * Runs on every resume. It sets the label, creates the adapter on first use and reattaches it,
     * and fetches page 1 only when no rows are held, so returning to the fragment keeps pages
     * already loaded. loadOrgData relies on the adapter created here.
     */
    private void refreshOrgSelection() {
        orgSelectorText.setText(resolveOrgPart(1));
        if (adapter == null) {
            adapter = new AddressAdapter(getActivity());
        }
        recyclerView.setAdapter(adapter);
        if (adapter.getDataCount() == 0) { // 数据为空才加载数据
            pageIndex = 1;

            loadOrgData();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshOrgSelection();
    }


    /**
     * The dialog is built on first use and reused by later calls.
     */
    public void showLoading(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity(), "等待...", R.anim.frame);
        }
        progressDialog.show();
    }


    public void hideLoading() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * The list and the empty view are shown one at a time: whichever is visible, the other is
     * gone.
     */
    public void showListState() {
        emptyView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
    }

    public void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
    }

    /**
     * Stops both indicators, since either a pull or a load-more may have started the load.
     */
    private void finishRefresh() {
        refreshLayout.finishRefresh();// 结束下拉刷新
        refreshLayout.finishLoadMore();// 加载更多完毕
    }

    /**
     * Precondition: adapter is non-null, so refreshOrgSelection must have run first.
     */
    public void loadOrgData() {
        // 检查网络状态
        boolean error = NetworkChecker.getInstance().checkNetworkAndTip(getActivity());
        if (error) {
            // 网络不可用时，列表为空则显示空白状态
            if (adapter.getDataCount() == 0) {
                showEmptyState();
            }
            finishRefresh();
            // Undoes the increment from onLoadMore so the same page is asked for next time; page 1
            // is never lowered.
            if (pageIndex > 1) {
                pageIndex--;
            }
            return;
        }
        showLoading("数据请求中...");
        String token = UserSession.getInstance().getToken();
        // Without a token no request is sent: the spinner closes and the page rolls back as in the
        // offline case.
        if (TextUtils.isEmpty(token)) {
            hideLoading();
            ToastUtil.showError(getActivity(), "用户token为空，无法请求通讯录。");
            finishRefresh();
            if (pageIndex > 1) {
                pageIndex--;
            }
            return;
        }

        // resolveOrgPart(2) supplies the organization id; the page number and page size go as
        // strings.
        AppExecutor.getInstance().getApi().getAddressList(token, resolveOrgPart(2), String.valueOf(pageIndex),
                String.valueOf(pageSize), new ResponseCallback() {
                    @Override
                    public void onSuccess(String reqKey, String result) {
                        Log.i(PhoneUtils.defaultValue, "result: " + result);
                        Logger.info(TimestampProvider.getInstance().getFormattedNow() + "通讯录请求成功,结果：" + result);
                        hideLoading();
                        finishRefresh();
                        // An empty body shows the empty view even when earlier pages are listed.
                        if (TextUtils.isEmpty(result)) {
                            showEmptyState();
                        } else {
                            JSONObject obj = JSON.parseObject(result);
                            if (obj.containsKey("data")) {
                                JSONArray dataArray = obj.getJSONArray("data");
                                // An empty page while rows are already shown means the end was
                                // reached, so only a toast appears and the list stays.
                                if (dataArray == null || dataArray.size() == 0) {
                                    if (adapter.getDataCount() == 0) {
                                        showEmptyState();
                                    } else {
                                        ToastUtil.show(getActivity(), "数据已全部加载完！");
                                    }
                                } else {
                                    List<AddressBean> mDataList = new ArrayList<AddressBean>();
                                    for (int i = 0; i < dataArray.size(); i++) {
                                        JSONObject obje = dataArray.getJSONObject(i);
                                        AddressBean aBean = (AddressBean) JSON.toJavaObject(obje, AddressBean.class);
                                        mDataList.add(aBean);
                                    }
                                    showListState();
                                    // Page 1 replaces the current rows, so a pull refresh does not
                                    // duplicate them; later pages append.
                                    if (pageIndex == 1) {
                                        adapter.clearData();
                                    }
                                    adapter.addData(mDataList);
                                }
                            } else {
                                // A body without a "data" key leaves the rows and the page number
                                // unchanged.
                                ToastUtil.showError(getActivity(), "通讯录请求成功，但是服务器返回数据错误（data没有数据）。");
                            }
                        }
                    }

                    @Override
                    public void onActionResponse(String result) throws IOException {

                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Logger.info(TimestampProvider.getInstance().getFormattedNow() + "通讯录请求失败，服务器返回错误：" + errorMsg);
                        hideLoading();
                        finishRefresh();
                        // Same rollback as the offline and no-token paths, so a failed load-more
                        // can be retried for the same page.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        // The error toast is skipped when the fragment has no activity or the
                        // activity is finishing.
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            ToastUtil.showError(activity, "通讯录请求失败，服务器返回错误：" + errorMsg);
                        }
                        if (adapter.getDataCount() == 0) {
                            showEmptyState();
                        }
                    }
                });
    }

    @Override
    public void onRefresh(PullRefreshEvents events) {
        pageIndex = 1;
        loadOrgData();
    }

    @Override
    public void onLoadMore(PullRefreshEvents events) {
        // Advances before loading; loadOrgData lowers it again if the request can't be sent or
        // fails.
        pageIndex = pageIndex + 1;
        loadOrgData();
    }
}
