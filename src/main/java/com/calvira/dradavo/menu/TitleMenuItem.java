package com.calvira.dradavo.menu;

import com.calvira.dradavo.listener.MzOnClickListener;

/**
 * 标题栏右侧的一个菜单按钮：标题文字与点击响应；按标题移除。
 */
public class TitleMenuItem {

    private final String title;
    private final MzOnClickListener listener;

    public TitleMenuItem(String title, MzOnClickListener listener) {
        this.title = title;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public MzOnClickListener getListener() {
        return listener;
    }
}
