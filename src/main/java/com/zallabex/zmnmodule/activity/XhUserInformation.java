package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login.UserSession;

/**
 * 个人信息：当前登录用户保存的资料
 */
public class XhUserInformation extends MzTitleBarActivity {

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("个人信息");
        setPageName("个人信息界面");
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setTextSize(16);
        XhUser user = UserSession.getInstance().getUser();
        if (user == null) {
            text.setText("未获取到用户信息");
        } else {
            text.setText("姓名：" + value(user.getReal_name())
                    + "\n账号：" + value(user.getUser_phone_num())
                    + "\n性别：" + ("1".equals(user.getSex()) ? "男" : "2".equals(user.getSex()) ? "女" : value(user.getSex()))
                    + "\n民族：" + value(user.getNation())
                    + "\n学历：" + value(user.getEducation())
                    + "\n婚姻状况：" + value(user.getMaritalStatus())
                    + "\n职务：" + value(user.getPosition())
                    + "\n组织机构：" + value(user.getOrg_name())
                    + "\n单位名称：" + value(user.getUser_department())
                    + "\n紧急短信号码：" + value(user.getSos_sms_phone())
                    + "\n紧急呼叫号码：" + value(user.getSos_call_phone()));
        }
        setContentView(text);
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }
}
