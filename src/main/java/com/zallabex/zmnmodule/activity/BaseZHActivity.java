package com.zallabex.zmnmodule.activity;

import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * 巡护模块界面的基类：标题栏与生命周期回调同 MzTitleBarActivity。
 */
public class BaseZHActivity extends MzTitleBarActivity {
}
