package com.zallabex.zmnmodule.utils.weight.gridviewpager;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 把 items 按每页 columns x rows 个分页，每页的格子由 createAdapter 提供
 */
public abstract class GridPageAdapter<T> {
    private final List<T> items;
    private final int columns;
    private final int rows;

    public GridPageAdapter(List<T> items, int columns, int rows) {
        this.items = items;
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getPageSize() {
        return columns * rows;
    }

    public int getPageCount() {
        int pageSize = getPageSize();
        return (items.size() + pageSize - 1) / pageSize;
    }

    /** 第 page 页的格子 */
    public BaseAdapter getPageAdapter(int page) {
        int pageSize = getPageSize();
        int offset = page * pageSize;
        List<T> paged = new ArrayList<T>(items.subList(offset, Math.min(items.size(), offset + pageSize)));
        return createAdapter(paged, offset);
    }

    public abstract BaseAdapter createAdapter(List<T> pagedItems, int offset);

    /** objId 为该格子在全部 items 中的位置 */
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id, int objId);
}
