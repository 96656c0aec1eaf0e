/*
 * Shows the business content records of one business key as an expandable time line with every
 * group expanded, loading them in pages of 10, newest first. onCreate reads the "key" extra, sets
 * the title from the matching BusinessStruct, rewrites some upload status values in the table and
 * sets up pull-up paging. Each onResume rebuilds the data set and adapter from the newest 10 rows,
 * then selects and scrolls to the position given in the EVENT_SELECT_POS extra. Pulling up at the
 * end runs LoadMoreTask, which appends the next 10 rows to the same DataSet that the adapter
 * shows.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import cn.dradavo.mapzone.util.FileUtils;

import com.mz_baseas.library.PullToRefreshExpandableListView;
import com.mz_baseas.library.PullToRefreshBase;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.ExpandableEventAdapter;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.DataSet;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;

import java.util.ArrayList;
import java.util.List;

public class TimeLineActivity extends BaseExpandableListActivity {

    /**
     * Taken from the "key" intent extra; used as a query argument in loadData and as a quoted
     * literal in LoadMoreTask's raw SQL.
     */
    private String businessKey;
    //时间轴面板
    private ExpandableListView expandableList;
    //下拉刷新
    private PullToRefreshExpandableListView refreshList;
    private Context context;
    //界面数据
    private DataSet dataSet;
    //适配器
    private ExpandableEventAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class already finds this layout
        // when its own onCreate runs.
        setContentView(R.layout.a_time_line);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        businessKey = intent.getExtras().getString("key");
        BusinessStruct businessStruct = (BusinessStruct) BusinessStructManager.getInstance().getStructMap().get(businessKey);
        // An unknown key leaves the title empty instead of failing.
        setTitleText(businessStruct == null ? "" : businessStruct.getName());
        context = this;
        //重置上传状态
        resetUploadStatus();
        //获取时间轴面板
        expandableList = getExpandableListView();
        refreshList = (PullToRefreshExpandableListView) findViewById(R.id.expandlist);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // A new page is loaded only while the view is in its refreshing state; otherwise
                // the indicator is just closed.
                if (refreshView.isRefreshing()) {
                    new LoadMoreTask().execute();
                } else {
                    refreshList.onRefreshComplete();
                }
            }

        });
        // Only pulling up from the end of the list starts a refresh; pulling down at the top does
        // nothing.
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so any pages added by LoadMoreTask are replaced by the newest 10
        // rows again.
        loadData();
    }

    private void resetUploadStatus() {
        try {
            // In LIKE, '_' matches any single character, so '%_0_%' matches any '0' that has at
            // least one character on each side. Errors are printed and ignored, so the screen
            // still opens.
            BusinessDatabase.getInstance().getContentDao().execSQL("UPDATE TABLE_BUSINESS_CONTENT SET uploadLoadStatus='-1_-2_-2_1'"
                    + " WHERE uploadLoadStatus like '0%' or uploadLoadStatus like '%_0_%' or uploadLoadStatus like '%c%'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadData() {
        // Newest first, at most 10 rows; this first page sets the offset LoadMoreTask starts from.
        ArrayList<BusinessContentBean> list = (ArrayList<BusinessContentBean>) BusinessDatabase.getInstance().getContentDao()
                .query("bnusinessKey=?", new String[]{businessKey}, "insertDate desc", "10");
        dataSet = new DataSet();
        dataSet.setRows(list);

        adapter = new ExpandableEventAdapter(context, dataSet);
        expandableList.setAdapter(adapter);
        expandableList.setGroupIndicator(null);
        int[] eventSelectPos = getSelectedChildPosition();
        // The selection comes from the intent and falls back to group 0, child 0.
        expandableList.setSelectedChild(eventSelectPos[0], eventSelectPos[1], true);

        //设置一级item默认展开
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            expandableList.expandGroup(i);
        }
        scrollToPosition(eventSelectPos[0], eventSelectPos[1]);
        //拦截分组的默认点击事件，使分组保持展开
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupIndex, long l) {
                // Returning true consumes group clicks, so groups never collapse and the flat
                // positions in scrollToPosition stay as computed.
                return true;
            }
        });
    }


    /**
     * 滚动到某一项位置
     *
     * @param groupPosition 分组
     * @param childPosition 子项
     */
    public void scrollToPosition(int groupPosition, int childPosition) {
        // Counts flat rows: one per group header plus the children of expanded groups. Example:
        // groups 0 and 1 expanded with 3 and 2 children, target group 2 child 1: 4, then 7, then
        // +1 header = 8, +1 child = 9.
        int firstPosition = 0;
        for (int i = 0; i < groupPosition; i++) {
            firstPosition++;
            if (expandableList.isGroupExpanded(i)) {
                firstPosition += adapter.getChildrenCount(i);
            }
        }
        firstPosition++;
        firstPosition += childPosition;
        expandableList.smoothScrollToPosition(firstPosition);
    }


    public int[] getSelectedChildPosition() {
        int[] position = new int[2];
        Intent it = getIntent();
        if (it == null) {
            position[0] = 0;
            position[1] = 0;
            return position;
        }
        // Expected as "group_child", for example "2_1" giving {2, 1}; a missing value or one
        // without '_' gives {0, 0}.
        String posInfo = it.getStringExtra("EVENT_SELECT_POS");

        if (TextUtils.isEmpty(posInfo) || !posInfo.contains("_")) {
            position[0] = 0;
            position[1] = 0;
        } else {
            String[] strs = posInfo.split("_");
            position[0] = FileUtils.parseInt(strs[0], 0);
            position[1] = FileUtils.parseInt(strs[1], 0);
        }
        return position;
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                // The background step only pauses 200 ms; the query itself runs later in
                // onPostExecute on the UI thread.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String[] result) {
            final List<BusinessContentBean> info;
            if (dataSet == null || dataSet.getRows().isEmpty()) {
                refreshList.onRefreshComplete();
                return;
            }
            int size = dataSet.getRows().size();
            // The current row count is the offset: with 10 rows loaded, "LIMIT 10,10" returns rows
            // 11 to 20. Single quotes in the key are doubled so the SQL string literal stays
            // intact.
            String s = "select * from TABLE_BUSINESS_CONTENT where bnusinessKey = '" + String.valueOf(businessKey).replace("'", "''")
                    + "' order by insertDate desc LIMIT " + size + ",10";
            info = BusinessDatabase.getInstance().getContentDao().rawQuery(s);
            for (int i = 0; i < info.size(); i++) {
                dataSet.addRow(info.get(i));
            }
            // An unchanged row count means no older rows were found, so only a toast is shown and
            // the list is left as it is.
            if (size == dataSet.getRows().size()) {
                Toast.makeText(context, "已经为最新数据！", Toast.LENGTH_LONG).show();
                refreshList.onRefreshComplete();
                return;
            }
            adapter.notifyDataSetChanged();
            refreshList.onRefreshComplete();
            // The list jumps back to the top, and every date group is expanded again, including
            // any new groups.
            expandableList.setSelection(0);

            int size1 = dataSet.getDateList().size();
            for (int i = 0; i < size1; i++) {
                expandableList.expandGroup(i);
            }
            super.onPostExecute(result);
        }

    }

}
