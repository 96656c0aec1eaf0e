package com.zallabex.zmnmodule.activity;

import android.app.ExpandableListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;

/**
 * 可折叠列表界面的基类：布局外加一条标题栏（返回按钮、标题文字）。
 */
public class BaseExpandableListActivity extends ExpandableListActivity {

    private View frameView;
    private View.OnClickListener backListener;

    @Override
    public void setContentView(int layoutResID) {
        frameView = getLayoutInflater().inflate(R.layout.mz_title_bar_activity, null);
        FrameLayout content = frameView.findViewById(R.id.mz_content);
        content.addView(getLayoutInflater().inflate(layoutResID, content, false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    backListener.onClick(v);
                } else {
                    finish();
                }
            }
        });
        super.setContentView(frameView);
    }

    public void setTitleText(String title) {
        ((TextView) frameView.findViewById(R.id.tv_title)).setText(title);
    }

    /**
     * 标题栏返回按钮的响应；为 null 时关闭界面
     */
    public void setBackListener(View.OnClickListener listener) {
        backListener = listener;
    }
}
