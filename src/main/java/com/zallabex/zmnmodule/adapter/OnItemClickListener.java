/*
 * Callback that receives a clicked item together with its adapter position.
 */
package com.zallabex.zmnmodule.adapter;

public interface OnItemClickListener<T> {
    void onItemClick(T t , int position);
}
