// Stand-in for the pull-to-refresh widget of the maker's base library (com.mz_baseas.library, not served by any
// registry; the app calls it through obfuscated names that are mended to these).
package com.mz_baseas.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Wraps a scrollable view. Dragging down while it is at its top pulls the header, dragging up
 * while it is at its bottom pulls the footer (as the mode allows); either calls the listener,
 * which ends with onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH}

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private OnRefreshListener<T> listener;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean refreshing;
    private boolean footerShown;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
        footerShown = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && !refreshing) {
            float distance = event.getY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4;
            boolean start = mode == Mode.PULL_FROM_START || mode == Mode.BOTH;
            boolean end = mode == Mode.PULL_FROM_END || mode == Mode.BOTH;
            if (start && distance > slop && !refreshableView.canScrollVertically(-1)) {
                refreshing = true;
                footerShown = false;
                listener.onRefresh(this);
            } else if (end && distance < -slop && !refreshableView.canScrollVertically(1)) {
                refreshing = true;
                footerShown = true;
                listener.onRefresh(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
