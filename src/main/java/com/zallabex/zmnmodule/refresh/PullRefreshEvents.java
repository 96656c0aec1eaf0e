package com.zallabex.zmnmodule.refresh;

/**
 * 下拉刷新 / 上拉加载的事件源
 */
public interface PullRefreshEvents {

    interface RefreshListener {
        /** 下拉刷新 */
        void onRefresh(PullRefreshEvents source);

        /** 上拉加载更多 */
        void onLoadMore(PullRefreshEvents source);
    }
}
