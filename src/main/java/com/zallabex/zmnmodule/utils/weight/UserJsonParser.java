package com.zallabex.zmnmodule.utils.weight;

import com.zallabex.zmnmodule.bean.XhUser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析用户信息接口返回的 [{...}]
 */
public class UserJsonParser {

    /**
     * @return 用户信息；无法解析时返回 null
     */
    public static XhUser parse(String json) {
        try {
            JSONObject jo = new JSONArray(json).getJSONObject(0);
            XhUser user = new XhUser();
            user.setUser_id(jo.optString("user_id", null));
            user.setReal_name(jo.optString("real_name", null));
            user.setUser_department(jo.optString("user_department", null));
            user.setSos_sms_phone(jo.optString("sos_sms_phone", null));
            user.setSos_call_phone(jo.optString("sos_call_phone", null));
            user.setSex(jo.optString("sex", null));
            user.setEducation(jo.optString("education", null));
            user.setNation(jo.optString("nation", null));
            user.setMaritalStatus(jo.optString("maritalStatus", null));
            user.setPosition(jo.optString("position", null));
            user.setEnable_trtccalling(jo.optString("enable_trtccalling", null));
            user.setOrg_id(jo.optString("org_id", null));
            user.setOrg_bh(jo.optString("org_bh", null));
            user.setOrg_name(jo.optString("org_name", null));
            user.setZqcode(jo.optString("zqcode", null));
            user.setZqInfo(jo.optString("zqInfo", null));
            user.setUser_role(jo.optString("user_role", null));
            user.setFunction_list(jo.optString("func_arg_authority", null));
            user.setTianditu_tk(jo.optString("tdt_tk", null));
            user.setDrawingReviewNo(jo.optString("drawingReviewNo", null));
            user.setLayer_version(jo.optString("layer_version", null));
            return user;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
