// Stand-in for the maker's data library query result list (com.mz_baseas widgets, not rebuilt).
package com.mz_baseas.mapzone.widget.query;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class QueryListView extends ListView {

    /** Told which result the user picked. */
    public interface OnItemListener {
        void onItemSelected(int index);
    }

    public QueryListView(Context context) {
        super(context);
    }

    public QueryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
