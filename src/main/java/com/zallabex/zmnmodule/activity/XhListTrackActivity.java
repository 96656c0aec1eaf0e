/*
 * Lists patrol tracks grouped in an expandable list that is kept fully expanded, and scrolls to a
 * group/child position passed in the launching intent. The activity registers itself with
 * AppStatus as the track upload listener in onCreate and clears that registration, along with the
 * patrol card sync callback, in onDestroy. Every resume and every upload success reload the
 * adapter's tracks. startSync and hideProcess work as a pair: startSync blocks touch, shows the
 * progress panel and arms a 15-second timeout, and hideProcess cancels the timeout, hides the
 * panel and restores touch.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.util.FileUtils;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.TrackListAdapter;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.listener.TrackUploadListener;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsSyncCallback;

public class XhListTrackActivity extends BaseExpandableListActivity implements TrackUploadListener {
    ExpandableListView trackList;
    TrackListAdapter adapter;
    private LinearLayout processLayout;
    private TextView processHint;
    private ProgressBar processBar;

    private Handler handler = new Handler();
    private Runnable timeoutRunnable;


    /**
     * bindProcessViews must run first, because the adapter is built with processBar and would
     * otherwise receive null.
     */
    private void initAdapter() {
        adapter = new TrackListAdapter(this, processBar);
        trackList = this.getExpandableListView();
        configureList();
    }

    private void configureList() {
        trackList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        trackList.setGroupIndicator(null);
        //读取选中的巡护卡和轨迹位置
        final int[] items = readSelectedPosition();
        // readSelectedPosition returns {group, child}, falling back to {0, 0}.
        trackList.setSelectedChild(items[0], items[1], true);
        //默认展开
        int count = adapter.getGroupCount();
        // Expands every group so that the flat-index count in scrollToChild includes all children.
        for (int i = 0; i < count; i++) {
            trackList.expandGroup(i);
        }
        // 跳转到选中的item处
        scrollToChild(items[0], items[1]);

        trackList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes group clicks, so a tap cannot collapse a group and every
                // group stays expanded.
                return true;
            }
        });

        trackList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Toast toast = Toast.makeText(XhListTrackActivity.this, groupPosition + "_" + childPosition, Toast.LENGTH_LONG);
                toast.show();
                // Shows the tapped "group_child" position in a toast. Returning false leaves the
                // click for the list to handle as well.
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base class's
        // onCreate runs.
        setContentView(R.layout.a_time_line);
        super.onCreate(savedInstanceState);
        setTitleText("巡护轨迹");
        setBackListener((View.OnClickListener) null);
        trackList = this.getExpandableListView();
        bindProcessViews();
        initAdapter();
        // Registered after initAdapter. onDestroy clears it so AppStatus stops calling this
        // activity once it is gone.
        AppStatus.getInstance().setTrackUploadListener(this);
    }

    /**
     * 绑定轨迹数据上传进度条
     */
    private void bindProcessViews() {
        processLayout = (LinearLayout) findViewById(R.id.process_layout);
        processHint = (TextView) findViewById(R.id.process_hint);
        processBar = (ProgressBar) findViewById(R.id.process_bar);
    }


    /**
     * Converts a group/child pair into a flat list position. Each earlier group counts as one
     * header row, plus its children if it is expanded, and the +1 adds the target group's own
     * header. Example: groups 0 and 1 are expanded with 3 and 2 children, and the target is (2,
     * 1). Then temp = (1+3) + (1+2) = 7 and index = 2 + 7 = 9.
     */
    public void scrollToChild(int groupPos, int childPos) {
        int index = childPos + 1;//加上当前组头
        int temp = 0;
        for (int i = 0; i < groupPos; i++) {
            temp++;
            if (trackList.isGroupExpanded(i)) {
                temp += adapter.getChildrenCount(i);
            }
        }
        index += temp;
        trackList.smoothScrollToPosition(index);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both singleton registrations are cleared so neither keeps calling into this destroyed
        // activity.
        PatrolCardsModel.getInstance().setPatrolCardsSyncCallback((PatrolCardsSyncCallback) null);
        AppStatus.getInstance().setTrackUploadListener((TrackUploadListener) null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows tracks that changed while another screen was in front.
        adapter.reloadTracks();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only hideProcess clears FLAG_NOT_TOUCHABLE, so every call to this method needs a matching
     * hideProcess. Otherwise the window stays untouchable. A second call replaces timeoutRunnable,
     * and after that only the newer timeout can be removed.
     */
    public void startSync(String message) {

        // 处理期间屏蔽触摸
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        //更改进度和文字
        processBar.setProgress(0);
        processHint.setText(message);

        //显示进度条
        processLayout.setVisibility(View.VISIBLE);

        // 定时器，超时提示失败
        handler.postDelayed(timeoutRunnable = () -> {
            // 超时
            if (processBar.getProgress() == 0) {
                // Fires only if progress is still 0 after 15000 ms. If progress has moved, the
                // timeout does nothing and the panel stays until hideProcess is called.
                hideProcess();
                ToastUtil.show(this, "\u8f68\u8ff9\u540c\u6b65\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5de1\u62a4\u5361\u662f\u5426\u8fde\u63a5");
            }
        }, 15000);
    }

    /**
     * Called through AppStatus, with which this activity registers in onCreate.
     */
    @Override
    public void onUploadSuccess() {
        //在这里实现更新代码
        Log.e("uploadSeccess", "uploadSeccess: ");
        if (adapter != null) {
            adapter.reloadTracks();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses the EVENT_SELECT_POS extra, which has the form "group_child"; for example, "2_5"
     * gives {2, 5}. Each part is parsed with 0 as the fallback. A missing intent, an empty value
     * or a value without "_" gives {0, 0}. The value needs text after the underscore: "3_" splits
     * into a single element, and reading strs[1] then throws.
     */
    public int[] readSelectedPosition() {
        int items[] = new int[2];
        Intent intent = getIntent();
        if (intent == null) {
            items[0] = 0;
            items[1] = 0;
            return items;
        }
        String value = intent.getStringExtra("EVENT_SELECT_POS");
        if (!TextUtils.isEmpty(value) && value.contains("_")) {
            String[] strs = value.split("_");
            items[0] = FileUtils.parseInt(strs[0], 0);
            items[1] = FileUtils.parseInt(strs[1], 0);
        } else {
            items[0] = 0;
            items[1] = 0;
        }
        return items;
    }

    public void hideProcess() {
        //移除定时器
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        //隐藏进度
        processHint.setText("");
        processLayout.setVisibility(View.GONE);

        //恢复触摸
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

}
