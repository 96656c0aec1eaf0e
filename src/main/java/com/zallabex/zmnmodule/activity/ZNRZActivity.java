/*
 * Screen that lists stored log entries for the business key "ZNRZ" in an expandable list with
 * pull-to-refresh. Every resume waits briefly and then loads the newest 10 rows into a new
 * DataSet. It then shows either the empty view or a new adapter with all groups expanded and group
 * clicks consumed. Loading more appends the next 10 rows, using the current row count as the
 * offset, and refreshes the existing adapter. A pull-down refresh only ends the animation and does
 * not reload.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.ExpandableEventAdapter;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.DataSet;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.refresh.PullRefreshEvents;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能日志
 */
public class ZNRZActivity extends MzTitleBarActivity implements PullRefreshEvents.RefreshListener {
    //列表控件
    private ExpandableListView expandableListView;
    //布局控件
    private RelativeLayout listLayout;
    /**
     * Shown in place of listLayout when no rows are found; showList and showEmptyView always
     * switch the two together.
     */
    private View emptyView;
    private SKRPullRefreshLayout refreshLayout;

    //适配器
    private ExpandableEventAdapter adapter;
    //数据集合
    private DataSet dataSet;
    //数据库获取类标识
    private String businessKey = "ZNRZ";

    //初始化
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.znrz_activity);
        setTitle("智能日志");
        initView();
    }


    //控件初始化
    private void initView() {
        listLayout = (RelativeLayout) findViewById(R.id.admin_event_line_rl);
        emptyView = findViewById(R.id.view_empty_list_layout);
        //设置刷新
        refreshLayout = (SKRPullRefreshLayout) findViewById(R.id.fg_refresh_Layout);
        // The activity itself receives both refresh and load-more events.
        refreshLayout.setOnStartListener(this);
        expandableListView = (ExpandableListView) findViewById(R.id.admin_event_expandable_list_view);

    }

    //停止刷新
    private void stopRefreshing() {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
    }

    @Override
    public void onRefresh(PullRefreshEvents pullRefreshEvents) {
        // A pull-down only stops the animation; data is reloaded on resume.
        stopRefreshing();
    }

    @Override
    public void onLoadMore(PullRefreshEvents pullRefreshEvents) {
        new LoadMoreTask().execute();
    }

    @Override
    public void onResume_try() throws Exception {
        super.onResume_try();
        // 稍作延迟后在主线程加载列表
        try {
            // A background thread waits 100 ms and then posts reloadData to the UI thread, so the
            // database query itself runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadData();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPauseActivity() throws Exception {
        super.onPauseActivity();
    }

    @Override
    protected boolean onTitleBackPressed() throws Exception {
        return super.onTitleBackPressed();
    }


    /**
     * Always group 0, child 0, so the list opens at its first entry.
     */
    public int[] getDefaultSelection() {
        int defaultGroup = 0;
        int defaultChild = 0;
        return new int[]{defaultGroup, defaultChild};
    }

    /**
     * 滚动到群组位置
     */

    public void scrollToGroupPosition(int group, int child) {
        // Turns a group/child pair into a flat list position. Each earlier group adds one row,
        // plus its children if it is expanded, then come the group's own row and the child offset.
        // For example, with groups 0 and 1 expanded and holding 3 and 2 children, group 2 child 1
        // gives 4 + 3 + 1 + 1 = 9.
        int listPosition = 0;
        for (int i = 0; i < group; i++) {
            listPosition++;
            if (expandableListView.isGroupExpanded(i)) {
                listPosition += adapter.getChildrenCount(i);
            }
        }
        listPosition++;
        listPosition += child;
        expandableListView.smoothScrollToPosition(listPosition);
    }


    /**
     * 显示列表数据
     */
    public void showList() {
        emptyView.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
    }

    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.GONE);
    }

    //重新加载列表
    public void reloadData() {
        loadRecords();
    }


    private void loadRecords() {
        // Selects rows whose bnusinessKey column equals businessKey, newest insertDate first, at
        // most 10; the result is cast to ArrayList.
        ArrayList<BusinessContentBean> results = (ArrayList<BusinessContentBean>) BusinessDatabase.getInstance()
                .getContentDao()
                .query("bnusinessKey=?", new String[]{businessKey},
                        "insertDate desc", "10");
        // A new DataSet replaces the old one, so rows added by earlier load-more calls are dropped
        // on every reload.
        dataSet = new DataSet();
        dataSet.setRows(results);
        if (dataSet.size() == 0) {
            showEmptyView();
        } else {
            showList();
            adapter = new ExpandableEventAdapter(context, dataSet);
            expandableListView.setAdapter(adapter);
            expandableListView.setGroupIndicator(null);
            int[] selection = getDefaultSelection();
            // The third argument asks the list to expand the group that holds the selected child.
            expandableListView.setSelectedChild(selection[0], selection[1], true);

            // Read from the adapter, so the count covers group rows only.
            int groupCount = adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                expandableListView.expandGroup(i);
            }
            scrollToGroupPosition(selection[0], selection[1]);
            // Returning true consumes the click, so tapping a group never collapses it.
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
        }
    }

    /**
     * Only waits 200 ms off the UI thread and returns null; the paging query runs in onPostExecute
     * on the UI thread.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            try {
                Thread.sleep(200);
            } catch (
                    InterruptedException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // There is nothing to page from before the first load or when that load found no rows.
            if (dataSet == null || dataSet.getRows().isEmpty()) {
                stopRefreshing();
                return;
            }

            int former_size = dataSet.getRows().size();
            //进行加载请求
            String limit = former_size + ",10";
            // SQLite LIMIT offset,count: with 10 rows already loaded this becomes "10,10", which
            // fetches the 11th to 20th newest rows. businessKey is written into the SQL text
            // directly.
            String sql = "select * from TABLE_BUSINESS_CONTENT" +
                    " where bnusinessKey = '" + businessKey + "'" +
                    " order by insertDate desc" +
                    " LIMIT " + limit;
            List<BusinessContentBean> sqluerylist = BusinessDatabase.getInstance().getContentDao().rawQuery(sql);
            for (int i = 0; i < sqluerylist.size(); i++) {
                dataSet.addRow(sqluerylist.get(i));
            }
            //进行新旧数据的判断
            if (former_size == dataSet.getRows().size()) {
                Toast.makeText(context, "已经为最新数据！", Toast.LENGTH_LONG).show();
                stopRefreshing();
                return;
            }
            if (dataSet.size() == 0) {
                showEmptyView();
            } else {
                showList();
                // The adapter was built on this same DataSet, so notifying it picks up the
                // appended rows.
                adapter.notifyDataSetChanged();
                stopRefreshing();
                expandableListView.setSelection(0);
                // Here the group count comes from the DataSet's date list, while loadRecords takes
                // it from the adapter.
                int groupCount = dataSet.getDateList().size();
                for (int i = 0; i < groupCount; i++) {
                    expandableListView.expandGroup(i);
                }
                super.onPostExecute(result);

            }
        }
    }

}
