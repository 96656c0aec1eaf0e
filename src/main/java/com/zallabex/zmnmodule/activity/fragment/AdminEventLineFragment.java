/*
 * Shows the locally stored business records for one key as a grouped list whose groups are always
 * expanded. On each resume, and each time the upload utility reports a finished write, it reloads
 * the ten newest rows for the key from the local content database. Pull-up loading appends the
 * next ten rows with an offset query. Pull-down only stops the indicator. The fields dataSet,
 * adapter and key are shared between the bind path and LoadMoreTask. Before any binding, view
 * creation rewrites certain upload statuses to one fixed value.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvira.dradavo.base.BaseFragment;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.ExpandableEventAdapter;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.DataSet;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.refresh.PullRefreshEvents;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.utils.weight.UploadEventUtils;

import java.util.ArrayList;
import java.util.List;

public class AdminEventLineFragment extends BaseFragment implements PullRefreshEvents.RefreshListener {

    private View rootView;
    private SKRPullRefreshLayout refreshLayout;
    private RelativeLayout contentLayout;
    private View emptyLayout;
    private ExpandableListView listView;
    private ExpandableEventAdapter adapter;
    private Context context;
    private DataSet dataSet;
    private String key;

    private void loadInitialData() {
        resetUploadStatus();
    }

    private void bindAdapterData() {
        // Fetches at most ten rows for the current key, newest insertDate first. The raw cast to
        // ArrayList throws ClassCastException if query returns another List type.
        ArrayList<BusinessContentBean> businessList = (ArrayList) BusinessDatabase.getInstance().getContentDao().query("bnusinessKey=?", new String[]{this.key}, "insertDate desc", "10");
        // Each bind builds a new DataSet, so LoadMoreTask's offset starts again from these first
        // rows.
        this.dataSet = new DataSet();
        this.dataSet.setRows(businessList);
        // With no rows the adapter is not rebuilt, so any earlier adapter stays attached behind
        // the hidden content layout.
        if (this.dataSet.size() == 0) {
            this.showEmptyView();
        } else {
            this.showListView();
            // A new adapter on every bind drops rows appended by earlier load-more runs.
            adapter = new ExpandableEventAdapter(this.context, this.dataSet);
            listView.setAdapter(adapter);
            listView.setGroupIndicator(null);
            int[] defaultExpandPosition = this.getDefaultExpandPosition();
            this.listView.setSelectedChild(defaultExpandPosition[0], defaultExpandPosition[1], true);
            // count is the flat number of visible list items, and each index below it is expanded
            // as a group.
            int count = this.listView.getCount();

            for(int i = 0; i < count; ++i) {
                this.listView.expandGroup(i);
            }

            // Scrolls to the default target, group 0 child 0, through the flat-position arithmetic
            // in scrollToGroupChild.
            this.scrollToGroupChild(defaultExpandPosition[0], defaultExpandPosition[1]);
            // Returning true consumes group clicks, so the user cannot collapse a group by tapping
            // its header.
            this.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
        }
    }

    private void initViews() {
        contentLayout = rootView.findViewById(R.id.admin_event_line_rl);
        emptyLayout = rootView.findViewById(R.id.view_empty_list_layout);
        refreshLayout = rootView.findViewById(R.id.fg_refresh_Layout);
        // The fragment handles both the refresh and load-more callbacks of this layout.
        refreshLayout.setOnStartListener( this);
        listView = rootView.findViewById(R.id.admin_event_expandable_list_view);
    }

    /**
     * Ends both indicators, because callers do not track which gesture started.
     */
    private void finishRefresh() {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
    }

    private void resetUploadStatus() {
        try {
            // In SQL LIKE, _ matches any single character. So the middle pattern matches any 0
            // that has at least one character on each side, not only a literal _0_. Rows starting
            // with 0 or containing c also match. All matching rows get the same fixed status.
            String sql = "UPDATE TABLE_BUSINESS_CONTENT SET uploadLoadStatus='-1_-2_-2_1' WHERE uploadLoadStatus like '0%' or uploadLoadStatus like '%_0_%' or uploadLoadStatus like '%c%'";
            BusinessDatabase.getInstance().getContentDao().execSQL(sql);
        } catch (Exception e) {
            // A failure is only printed, and view creation continues.
            e.printStackTrace();
        }
    }

    /**
     * Held so that the same instance registered in onFragmentCreate can be removed from the static
     * list on destroy.
     */
    private UploadEventUtils.WriteDatebaseFinish uploadFinish;

    @Override
    public void onFragmentCreate(Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);
        context = getActivity();
        if (getArguments() != null) {
            key = getArguments().getString("key");
        }

        // The callback reposts bindAdapterData to the UI thread, because it touches views and may
        // be invoked from another thread.
        UploadEventUtils.getInstance().setWriteDatebaseFinish(uploadFinish = new UploadEventUtils.WriteDatebaseFinish() {
            @Override
            public void uplodAndWriteFinish() {
                Log.e("AdminEventMineFragment", "uplodAndWriteFinish: ");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindAdapterData();
                    }
                });
            }
        });

    }

    @Override
    public void onFragmentDestroy() throws Exception {
        super.onFragmentDestroy();
        // Removal is by reference, which is why the listener was stored in uploadFinish.
        UploadEventUtils.writeDatebaseFinishs.remove(uploadFinish);
    }

    @Override
    public void onFragmentResume() throws Exception {
        super.onFragmentResume();
        // Every resume rebinds from the database, discarding rows appended by load-more.
        bindAdapterData();
    }

    public void showEmptyView() {
        this.emptyLayout.setVisibility(View.VISIBLE);
        this.contentLayout.setVisibility(View.GONE);
    }

    public void showListView() {
        this.emptyLayout.setVisibility(View.GONE);
        this.contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh(PullRefreshEvents source) {
        // Pull-down does not reload data; only the upload callback and resume do.
        finishRefresh();

    }

    @Override
    public void onLoadMore(PullRefreshEvents source) {
        new LoadMoreTask().execute();
    }

    @Override
    public View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_admin_event_line, container, false);
        this.initViews();
        // Only resets upload statuses; the list itself is first bound in onFragmentResume.
        this.loadInitialData();
        return rootView;
    }

    public static AdminEventLineFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);
        AdminEventLineFragment fragment = new AdminEventLineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setKey(String key) {
        this.key = key;
        // Changing the key does not rebind. The list shows the new key's rows only after the next
        // resume or upload callback.
        loadInitialData();
    }

    /**
     * Converts a group/child pair into a flat list position. Each earlier group adds one header
     * row plus its children when expanded, then one more row is added for the target group's
     * header. Example: target group 2 child 0, group 0 expanded with 3 children, group 1
     * collapsed: 1+3 for group 0, 1 for group 1, 1 for group 2's header gives 6.
     */
    public void scrollToGroupChild(int groupPosition, int childPosition) {
        int typePosition = 0;

        int itemPos;
        for(itemPos = 0; itemPos < groupPosition; ++itemPos) {
            ++typePosition;
            if (this.listView.isGroupExpanded(itemPos)) {
                typePosition += this.adapter.getChildrenCount(itemPos);
            }
        }

        ++typePosition;
        itemPos = typePosition + childPosition;
        this.listView.smoothScrollToPosition(itemPos);
    }

    /**
     * Always the first child of the first group.
     */
    public int[] getDefaultExpandPosition() {
        return new int[]{0, 0};
    }

    /**
     * Appends the next page of local rows after a short delay; the background step produces no
     * data.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                // Only delays onPostExecute. The interrupt is swallowed and the result is always
                // null.
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Loading more only happens when rows are already shown; otherwise the indicator just
            // stops.
            if (dataSet != null && !dataSet.getRows().isEmpty()) {
                int count = dataSet.getRows().size();
                // single quotes in the key are doubled so it stays one SQL literal
                String sql = "select * from TABLE_BUSINESS_CONTENT where bnusinessKey = '" + String.valueOf(key).replace("'", "''") + "' order by insertDate desc LIMIT " + count + ",10";
                // The current row count is the offset. With 10 rows shown, LIMIT 10,10 fetches
                // rows 11 to 20 for this key.
                List<BusinessContentBean> businessList = BusinessDatabase.getInstance().getContentDao().rawQuery(sql);

                int k;
                for(k = 0; k < businessList.size(); ++k) {
                    dataSet.addRow(businessList.get(k));
                }

                // k is reused to hold the size after appending, and equality with count means no
                // row was added.
                k = dataSet.getRows().size();
                if (count == k) {
                    Toast.makeText(context, "已经为最新数据！", Toast.LENGTH_LONG).show();
                    finishRefresh();
                } else if (dataSet.size() == 0) {
                    showEmptyView();
                } else {
                    showListView();
                    // Signals the adapter after rows were added to the same DataSet it was built
                    // with.
                    adapter.notifyDataSetChanged();
                    finishRefresh();
                    // Jumps back to the first item after appending, then expands one group per
                    // entry in the date list.
                    listView.setSelection(0);

                    for(int i = 0; i < dataSet.getDateList().size(); ++i) {
                        listView.expandGroup(i);
                    }

                    super.onPostExecute(result);
                }
            } else {
                finishRefresh();
            }

        }
    }
}
