// Stand-in for the pull-to-refresh expandable list of the maker's base library (com.mz_baseas.library).
package com.mz_baseas.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/** Its list carries the id android.R.id.list, so an ExpandableListActivity finds it. */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        ExpandableListView list = new ExpandableListView(context);
        list.setId(android.R.id.list);
        return list;
    }
}
