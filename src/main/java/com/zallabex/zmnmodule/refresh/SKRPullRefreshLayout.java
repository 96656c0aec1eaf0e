package com.zallabex.zmnmodule.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 包住一个可滚动的列表：列表已在顶部时向下拉动触发刷新，已在底部时向上拉动触发加载更多；
 * 处理完后调用 finishRefresh / finishLoadMore 结束
 */
public class SKRPullRefreshLayout extends FrameLayout implements PullRefreshEvents {
    private RefreshListener listener;
    private float downY;
    private boolean refreshing;
    private boolean loadingMore;

    public SKRPullRefreshLayout(Context context) {
        super(context);
    }

    public SKRPullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStartListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    public void finishLoadMore() {
        loadingMore = false;
    }

    public boolean isRefreshing() {
        return refreshing || loadingMore;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && !isRefreshing()) {
            float distance = event.getY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4;
            View content = getChildCount() == 0 ? null : getChildAt(0);
            if (distance > slop && (content == null || !content.canScrollVertically(-1))) {
                refreshing = true;
                listener.onRefresh(this);
            } else if (distance < -slop && (content == null || !content.canScrollVertically(1))) {
                loadingMore = true;
                listener.onLoadMore(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
