package com.zallabex.zmnmodule.listener;

import com.zallabex.zmnmodule.bean.ItemBean;

/**
 * 列表项被选中
 */
public interface OnItemSelectedListener {
    void onItemSelected(int position, ItemBean item);
}
