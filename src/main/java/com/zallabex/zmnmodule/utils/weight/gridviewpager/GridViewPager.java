package com.zallabex.zmnmodule.utils.weight.gridviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 分页的网格：每页一个 GridView，左右滑动翻页
 */
public class GridViewPager extends ViewPager {

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataAdapter(final GridPageAdapter<?> dataAdapter, View parent) {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return dataAdapter.getPageCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int page) {
                final GridView grid = new GridView(getContext());
                grid.setNumColumns(dataAdapter.getColumns());
                grid.setAdapter(dataAdapter.getPageAdapter(page));
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        dataAdapter.onItemClick(adapterView, view, position, id, page * dataAdapter.getPageSize() + position);
                    }
                });
                container.addView(grid);
                return grid;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
