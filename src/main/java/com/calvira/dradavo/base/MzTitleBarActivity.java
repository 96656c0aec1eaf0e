package com.calvira.dradavo.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calvira.R;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.menu.TitleMenuItem;
import com.calvira.dradavo.util.Logger;

/**
 * 带标题栏的基础界面：返回按钮、标题文字、右侧菜单按钮；生命周期回调以 *_try 方法提供，异常记入日志。
 */
public class MzTitleBarActivity extends FragmentActivity {

    protected Context context;
    private View frameView;
    private View titleBar;
    private TextView titleText;
    private LinearLayout menuLayout;
    private FrameLayout contentLayout;
    private View loadingLayout;
    private TextView loadingText;
    private String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            lockInitScreenOrientation();
            onCreate_try(savedInstanceState);
        } catch (Exception e) {
            logError("onCreate_try", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            onStartActivity();
        } catch (Exception e) {
            logError("onStartActivity", e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            recheckPermissions();
        } catch (Exception e) {
            logError("recheckPermissions", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            onResume_try();
        } catch (Exception e) {
            logError("onResume_try", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            onPauseActivity();
        } catch (Exception e) {
            logError("onPauseActivity", e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            onDestroy_try();
        } catch (Exception e) {
            logError("onDestroy_try", e);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            onActivityResult_try(requestCode, resultCode, data);
        } catch (Exception e) {
            logError("onActivityResult_try", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // 不走默认返回的界面，返回键与标题栏返回按钮一样处理
            if (!isDefaultEnabled() && onTitleBackPressed()) {
                return;
            }
            if (allowBackPress()) {
                onBackKeyPressed();
            }
        } catch (Exception e) {
            logError("onBackPressed", e);
        }
    }

    protected void onCreate_try(Bundle savedInstanceState) {
    }

    protected void onStartActivity() throws Exception {
    }

    protected void onResume_try() throws Exception {
    }

    protected void onPauseActivity() throws Exception {
    }

    protected void onDestroy_try() throws Exception {
    }

    protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
    }

    /**
     * 标题栏返回按钮；返回 true 表示已处理，否则关闭界面
     */
    protected boolean onTitleBackPressed() throws Exception {
        return false;
    }

    /**
     * 返回键放行时的处理，默认关闭界面
     */
    public void onBackKeyPressed() {
        super.onBackPressed();
    }

    /**
     * 返回键是否放行
     */
    public boolean allowBackPress() {
        return true;
    }

    /**
     * 返回键是否按默认方式处理
     */
    public boolean isDefaultEnabled() {
        return true;
    }

    protected boolean needCheckLogin() {
        return true;
    }

    /**
     * 界面创建时锁定屏幕方向
     */
    public void lockInitScreenOrientation() {
    }

    /**
     * 从设置页等返回界面时重新检查权限
     */
    protected void recheckPermissions() {
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, getContentLayout(), false));
    }

    @Override
    public void setContentView(View view) {
        FrameLayout content = getContentLayout();
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (frameView.getParent() == null) {
            super.setContentView(frameView);
        }
    }

    private FrameLayout getContentLayout() {
        if (frameView == null) {
            frameView = getLayoutInflater().inflate(R.layout.mz_title_bar_activity, null);
            titleBar = frameView.findViewById(R.id.mz_title_bar);
            titleText = frameView.findViewById(R.id.tv_title);
            menuLayout = frameView.findViewById(R.id.mz_title_menu);
            contentLayout = frameView.findViewById(R.id.mz_content);
            loadingLayout = frameView.findViewById(R.id.mz_loading_layout);
            loadingText = frameView.findViewById(R.id.mz_loading_text);
            frameView.findViewById(R.id.btn_back).setOnClickListener(new MzOnClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    setActionInfo("点击标题栏返回");
                    if (!onTitleBackPressed()) {
                        finish();
                    }
                }
            });
        }
        return contentLayout;
    }

    public void initTitleBar() {
        getContentLayout();
        setTitleBarVisible(true);
    }

    public void setTitle(String title) {
        super.setTitle(title);
        setTitleText(title);
    }

    public void setTitleText(String title) {
        getContentLayout();
        titleText.setText(title);
    }

    public void setTitleBarVisible(boolean visible) {
        getContentLayout();
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void addMenuButton(String text, MzOnClickListener listener) {
        getContentLayout();
        TextView button = new TextView(this);
        button.setText(text);
        button.setTag(text);
        button.setTextColor(titleText.getCurrentTextColor());
        button.setTextSize(16);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, 0, padding, 0);
        button.setGravity(android.view.Gravity.CENTER);
        button.setOnClickListener(listener);
        menuLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addMenuItem(TitleMenuItem item) {
        removeMenuItem(item.getTitle());
        addMenuButton(item.getTitle(), item.getListener());
    }

    public void removeMenuItem(String title) {
        getContentLayout();
        View button = menuLayout.findViewWithTag(title);
        if (button != null) {
            menuLayout.removeView(button);
        }
    }

    public void showLoggingIn(String message) {
        getContentLayout();
        loadingText.setText(TextUtils.isEmpty(message) ? getString(R.string.mz_logging_in) : message);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoggingIn() {
        getContentLayout();
        loadingLayout.setVisibility(View.GONE);
    }

    public View findView(int id) {
        return findViewById(id);
    }

    public View findViewWithClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setOnClickListener(listener);
        return view;
    }

    public void setPageName(String name) {
        pageName = name;
        Logger.log("打开界面：" + name);
    }

    public void setActionInfo(String action) {
        Logger.log((pageName == null ? getClass().getSimpleName() : pageName) + "：" + action);
    }

    private void logError(String hook, Exception e) {
        Logger.log(getClass().getSimpleName() + "." + hook + " 异常：" + Log.getStackTraceString(e));
    }
}
