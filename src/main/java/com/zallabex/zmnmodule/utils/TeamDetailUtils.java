/*
 * Fetches a teammate's details by user ID or phone number through NetManager and shows them in a
 * popup view hosted by XHMainActivity. showTeamDetails checks the input and sends the request. Its
 * success callback passes the raw response to showTeamLayout, which parses the first JSON record,
 * fills in the name, sex and phone fields and hands the inflated view to the activity. The
 * isRequestingTeamDetail flag is shared between the caller and the callbacks, and each callback
 * resets it to false.
 */
package com.zallabex.zmnmodule.utils;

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
import com.zallabex.zmnmodule.helper.user_status.UserManager;
import com.zallabex.zmnmodule.utils.net.MzNetExpandListener;
import com.zallabex.zmnmodule.utils.net.NetManager;
import com.zallabex.zmnmodule.utils.string.StringUtils;

import java.io.IOException;

public class TeamDetailUtils {
    private Context context;

    /**
     * While this is true, showTeamDetails returns without sending a request; each callback of the
     * request sets it back to false.
     */
    public boolean isRequestingTeamDetail = false;

    public void setRequestingTeamDetail(boolean requestingTeamDetail) {
        isRequestingTeamDetail = requestingTeamDetail;
    }

    public TeamDetailUtils(Context conn){
        this.context = conn;
    }
    public void showTeamDetails(String idOrPhone, boolean isPhone) {
        // A null or empty idOrPhone shows an error dialog whose wording depends on isPhone, and no
        // request is sent.
        if(TextUtils.isEmpty(idOrPhone) ){
            String hintText = isPhone ? "手机号不能为空":"用户ID不能为空";
            DialogUtils.showMessage(context,"查看失败"+hintText);
            return;
        }

        if(isRequestingTeamDetail){
            return;
        }
        //根据队友手机号或用户ID获取队友详情的服务
        String userToken = UserManager.getInstance().getUserToken();
        NetManager.getInstance().getUserForRequest().getMateDetails(userToken, idOrPhone, isPhone, new MzNetExpandListener(){
            @Override
            public void onActionResponse(String actionType, String resp) {
                Log.d(StringUtils.TAG, "我的队友详情获取成功：" + resp);
                Logger.log(TagUtils.getInstance().getTAG() + "我的队友详情获取成功：" + resp);
                showTeamLayout(resp);
                // The flag is cleared only after showTeamLayout returns, so an exception thrown
                // while parsing or rendering leaves it unchanged.
                isRequestingTeamDetail = false;
            }

            // This single-argument response only clears the flag; no layout is shown on this path.
            @Override
            public void onActionResponse(String response) throws IOException {
                isRequestingTeamDetail = false;
            }

            @Override
            public void onFailure(String msgJson) {
                // On failure the flag is cleared first, then the server message is logged and the
                // user sees a generic busy message.
                isRequestingTeamDetail = false;
                Logger.log(TagUtils.getInstance().getTAG() + "我的队友详情获取失败，服务器返回错误："+msgJson);
                DialogUtils.showMessage(context, "查看失败，服务器繁忙，请稍后再试");

            }
        });
    }

    private void showTeamLayout(String json) {
        //去掉返回结果开头的"0"
        if (json.startsWith("0")) {
            json = json.substring(1);
        }
        JSONArray jsonObject = JSON.parseArray(json);
        // A null or empty array ends the method silently, with no dialog and nothing shown.
        if(jsonObject == null || jsonObject.size()<=0){
            return;
        }
        // Only the first record is used and any extra records are ignored; the element must be a
        // JSON object or the cast throws.
        JSONObject obj = (JSONObject) jsonObject.get(0);
        String name = obj.getString("name");
        String sex = obj.getString("sex");
        String nation = obj.getString("nation");
        String phone = obj.getString("tel");
        obj.getString("emergencyContactPhone");
        obj.getString("education");
        obj.getString("SMS");
        obj.getString("maritalStatus");

        // Null or empty values are normalized to empty strings before they are set on the
        // TextViews.
        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        if (TextUtils.isEmpty(sex)) {
            sex = "";
        }

        TextUtils.isEmpty(nation);

        if (TextUtils.isEmpty(phone)) {
            phone = "";
        }
        // The context passed to the constructor must be an XHMainActivity; any other Context makes
        // this cast throw ClassCastException.
        XHMainActivity activity = (XHMainActivity) context;

        //使用布局文件展示信息
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated without a parent; the activity receives it through
        // openTeamInfoLayout and removes it through closeTeamInfoLayout when the title close text
        // is clicked.
        View view = inflater.inflate(R.layout.xh_map_popup_teammate, null);


        TextView tv_title_close = (TextView) view.findViewById(R.id.team_info_title_close);

        TextView tv_teammate_name = (TextView) view.findViewById(R.id.teammate_name);
        TextView tv_teammate_sex = (TextView) view.findViewById(R.id.teammate_sex);
        TextView tv_teammate_phone = (TextView) view.findViewById(R.id.teammate_phone);


        tv_teammate_name.setText(name);
        // The raw sex code is shown as a label from getAliasNameByCode, not as the stored value.
        tv_teammate_sex.setText(getAliasNameByCode(sex));
        tv_teammate_phone.setText(phone);

        tv_title_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XHMainActivity activity = (XHMainActivity) context;

                if (activity != null) {
                    activity.closeTeamInfoLayout();
                }
            }
        });

        if (activity != null) {
            activity.openTeamInfoLayout(view);
        }
    }

    /**
     * Maps the sex code: "1" gives 女 (female), "2" gives 男 (male), and anything else, including
     * null, gives 未知 (unknown), because equalsIgnoreCase with a null argument returns false.
     */
    private String getAliasNameByCode(String code) {
        String alias = "未知";

        if ("1".equalsIgnoreCase(code)) {
            alias = "女";
        } else if ("2".equalsIgnoreCase(code)) {
            alias = "男";
        }

        return alias;
    }
}
