/*
 * Looks up a teammate by user ID or phone number through the remote API and shows the first result
 * in a popup. queryTeammate rejects empty input and drops the request while the loading flag is
 * true. Each of the three callbacks sets the flag back to false, but nothing here sets it to true;
 * that happens only from outside, through setLoading or the public field. On success,
 * showTeammateInfo parses the body, fills the popup and hands it to XHMainActivity, so the context
 * must be that activity.
 */
package com.zallabex.zmnmodule.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.login.UserSession;

import java.io.IOException;

/**
 * 队友查询帮助类
 */
public class TeammateHelper {

    private Context context;
    public boolean loading = false;

    public TeammateHelper(Context context) {
        this.context = context;
    }

    /**
     * 显示队友信息
     * @param response 接口返回的字符串，可能以 0 开头
     */
    private void showTeammateInfo(String response) {
        // One leading "0" is stripped, so "0[{...}]" becomes "[{...}]"; a body without it is
        // parsed unchanged. The response must be non-null, or startsWith throws.
        String jsonString = response.startsWith("0") ? response.substring(1) : response;
        JSONArray array = JSON.parseArray(jsonString);
        // A null or empty array shows nothing. Otherwise only the first element is read, whatever
        // the array length.
        if (array == null || array.size() <= 0) {
            return;
        }
        JSONObject userInfo = (JSONObject) array.get(0);
        String name = userInfo.getString("name");
        String sex = userInfo.getString("sex");
        String nation = userInfo.getString("nation");
        String phone = userInfo.getString("tel");
        String homePhone = userInfo.getString("emergencyContactPhone");
        String education = userInfo.getString("education");
        String sms = userInfo.getString("SMS");
        String maritalStatus = userInfo.getString("maritalStatus");
        // Missing name, sex or phone become empty strings, so no null reaches the text views; an
        // empty sex is later shown as 未知.
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        if (TextUtils.isEmpty(sex)) {
            sex = "";
        }
        if (TextUtils.isEmpty(nation)) {
            nation = "";
        }
        if (TextUtils.isEmpty(phone)) {
            phone = "";
        }
        View view = LayoutInflater.from(context).inflate(R.layout.xh_map_popup_teammate,null);
        TextView close = (TextView) view.findViewById(R.id.team_info_title_close);
        TextView NameTextView = (TextView)view.findViewById(R.id.teammate_name);
        TextView SexTextView = (TextView)view.findViewById(R.id.teammate_sex);
        TextView PhoneTextView = (TextView)view.findViewById(R.id.teammate_phone);

        NameTextView.setText(name);
        SexTextView.setText(formatSex(sex));
        PhoneTextView.setText(phone);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws if context is not an XHMainActivity; the null check only covers
                // a null context.
                XHMainActivity xhMainActivity = (XHMainActivity) context;
                if (xhMainActivity == null) return;
                xhMainActivity.closeTeamInfoLayout();
            }
        });

        XHMainActivity xhMainActivity = (XHMainActivity) context;
        if (xhMainActivity == null) return;
        xhMainActivity.openTeamInfoLayout(view);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * 查询队友
     *
     * @param userIdOrPhone 用户ID或手机号
     * @param isPhone       是否为手机号查询
     */
    public void queryTeammate(String userIdOrPhone, boolean isPhone) {
        // The toast names the phone number or the user ID, depending on isPhone.
        if (TextUtils.isEmpty(userIdOrPhone)) {
            String msg = isPhone ? "手机号不能为空" : "用户ID不能为空";
            com.calvira.dradavo.util.ToastUtil.show(context, "查看失败" + msg);
            return;
        }
        // A query made while loading is ignored with no message to the user.
        if (loading) {
            return;
        }
        String token = UserSession.getInstance().getToken();
        AppExecutor.getInstance().getApi().getMateDetails(
                token, userIdOrPhone, isPhone,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String requestId, String body) {
                        Log.d(PhoneUtils.defaultValue, "我的队友详情获取成功：" + body);
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "我的队友详情获取成功：" + body);
                        showTeammateInfo(body);
                        loading = false;
                    }

                    @Override
                    public void onActionResponse(String response) throws IOException {
                        // This callback only clears the flag and shows nothing.
                        loading = false;
                    }

                    @Override
                    public void onFailure(String msg) {
                        // The server message goes only to the log; the user sees a generic busy
                        // toast.
                        loading = false;
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "我的队友详情获取失败，服务器返回错误：" + msg);
                        com.calvira.dradavo.util.ToastUtil.show(context, "查看失败，服务器繁忙，请稍后再试");
                    }
                }
        );
    }

    /**
     * Maps "1" to 女 and "2" to 男. Anything else, including null and the empty string, gives 未知,
     * because equalsIgnoreCase returns false for null.
     */
    private String formatSex(String sex) {
        if("1".equalsIgnoreCase(sex)) {
            return "女";
        } else if("2".equalsIgnoreCase(sex)){
            return "男";
        } else {
            return "未知";
        }
    }
}
