package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.bean.PatrolCardsBean;

/**
 * 我的巡护卡：绑定的巡护卡编号、连接状态、固件版本与电量
 */
public class XhCardActivity extends MzTitleBarActivity {

    private TextView text;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("我的巡护卡");
        setPageName("我的巡护卡界面");
        text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setTextSize(16);
        setContentView(text);
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        BlueToothStateManage state = BlueToothStateManage.getBlueToothStateManage();
        String card = state.getBlueToothMacInfo(this);
        if (TextUtils.isEmpty(card)) {
            text.setText("未绑定巡护卡");
            return;
        }
        String info = "巡护卡编号：" + card + "\n连接状态：" + (state.isBlueToothLinkState() ? "已连接" : "未连接");
        PatrolCardsBean bean = state.getPatrolCardsBean();
        if (bean != null) {
            info += "\n固件版本：" + bean.getVER() + "\n电量：" + bean.getVBAT();
        }
        text.setText(info);
    }
}
