package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.zallabex.zmnmodule.bean.TaskSimpleBean;
import com.zallabex.zmnmodule.utils.weight.CustomAdjunctView;

/**
 * 任务页：显示任务（extra "bean"）及其附件，可拍照、录音添加附件；返回时结果为 RESULT_OK
 */
public class TaskFormActivity extends MzTitleBarActivity {
    private CustomAdjunctView adjunctView;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        TaskSimpleBean bean = (TaskSimpleBean) getIntent().getSerializableExtra("bean");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(bean.getTaskName());
        layout.addView(name);
        adjunctView = new CustomAdjunctView(this);
        adjunctView.setActivity(this);
        adjunctView.setTaskBean(bean);
        adjunctView.setTableInfo(bean.getMzguid(), "TABLE_TASK_CONTENT");
        layout.addView(adjunctView);
        setContentView(layout);
        setTitle(bean.getTaskName());
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume_try() throws Exception {
        adjunctView.loadData();
    }
}
