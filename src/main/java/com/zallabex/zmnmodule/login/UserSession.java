/*
 * Keeps the process-wide current user and token and fills them from server JSON. The single
 * instance is created with double-checked locking on a volatile field. getUser loads the
 * database's current user when none is cached and otherwise creates an empty one, so it never
 * returns null. applyLoginInfo and applyUserInfo both read the first object of a JSON array: the
 * first pushes token and server settings into other managers, the second copies profile fields
 * onto the user and saves it.
 */
package com.zallabex.zmnmodule.login;

import cn.dradavo.mapzone.config.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.network2.ServerAddressManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 用户会话中心
 */
public class UserSession {
    private static volatile UserSession instance;
    private XhUser user;
    private String token;

    private UserSession() {
    }

    public static UserSession getInstance() {
        if (instance == null) {
            synchronized (UserSession.class) {
                if (instance == null) {
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }


    public void setUser(XhUser user) {
        this.user = user;
    }

    public XhUser getUser() {
        if (user == null) {
            user = BusinessDatabase.getInstance().getUserDao().getCurrentUser();
        }
        if (user == null) {

            user = new XhUser();
        }
        return user;
    }

    public String getToken() {
        if (token == null) {
            return "";
        }
        return token;
    }

    /**
     * All four values are read before any state changes, so a missing key, an empty array or
     * unparseable text returns false with no side effects.
     */
    public boolean applyLoginInfo(String json) {
        try {
            JSONArray zmnArr = new JSONArray(json);
            JSONObject jsonCmn = (JSONObject) (zmnArr.get(0));

            String Token = jsonCmn.get("token").toString();
            String serverAddress = jsonCmn.getString("server_address");
            String business_struct_version = jsonCmn.getString("business_version");
            String submit_rules = jsonCmn.getString("submit_rules");


            // setToken only updates a user that is already cached. If none was cached, the user
            // passed to LoginSet is loaded afterwards and does not get this token from setToken.
            getInstance().setToken(Token);
            LoginSet.userLogin.setLoginInfo(getInstance().getUser());

            //更新服务器地址
            ServerAddressManager.getInstance().loadAddresses(serverAddress);

            //更新业务结构版本
            BusinessStructManager.getInstance().updateBusinessVersion(business_struct_version);
            //设置提交规则
            BusinessStructManager.getInstance().setSubmitRules(submit_rules);

            //去掉地址中的 http:// 前缀
            if (serverAddress.contains("http://")) {
                ServerConfig.setServerAddress(serverAddress.split("http://")[1]);
            } else {
                ServerConfig.setServerAddress(serverAddress);
            }
            //登录状态设置为0
            LoginState.getInstance().setState(0);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setToken(String token) {
        this.token = token;
        // The field is read directly, so no user is loaded here. The phone and password are
        // re-copied into the login fields along with the token.
        if (user != null) {
            user.setToken(token);
            user.setUser(user.getUser_phone_num());
            user.setPwd(user.getUser_password());
        }
    }

    /**
     * Sets the layer version on the session user, caches that user and saves it; returns false if
     * any step throws.
     */
    public boolean updateLayerVersion(String layer_version) {
        try {
            XhUser user = UserSession.getInstance().getUser();
            if (user == null) {
                user = new XhUser();
            }
            user.setLayer_version(layer_version);
            setUser(user);
            BusinessDatabase.getInstance().getUserDao().saveUser(user);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fields from user_id to position are required. A missing one returns false, but setters
     * already applied stay on the cached user without being saved.
     */
    public boolean applyUserInfo(String json, String layer_version) {
        try {
            JSONArray zmnArr = new JSONArray(json);
            JSONObject jsonCmn = (JSONObject) (zmnArr.get(0));

            XhUser user = UserSession.getInstance().getUser();
            if (user == null) {
                user = new XhUser();
            }
            user.setUser_id(jsonCmn.getString("user_id"));
            user.setReal_name(jsonCmn.getString("real_name"));
            user.setUser_department(jsonCmn.getString("user_department"));
            user.setSos_sms_phone(jsonCmn.getString("sos_sms_phone"));
            user.setSos_call_phone(jsonCmn.getString("sos_call_phone"));
            user.setSex(jsonCmn.getString("sex"));
            user.setEducation(jsonCmn.getString("education"));
            user.setNation(jsonCmn.getString("nation"));
            user.setMaritalStatus(jsonCmn.getString("maritalStatus"));
            user.setPosition(jsonCmn.getString("position"));
            if (jsonCmn.has("enable_trtccalling")) {
                user.setEnable_trtccalling(jsonCmn.getString("enable_trtccalling"));
            }
            // org_bh and org_name are required once org_id is present, and layer_version is stored
            // only in that case.
            if (jsonCmn.has("org_id")) {
                user.setOrg_id(jsonCmn.getString("org_id"));
                user.setOrg_bh(jsonCmn.getString("org_bh"));
                user.setOrg_name(jsonCmn.getString("org_name"));
                user.setLayer_version(layer_version);
            }
            if (jsonCmn.has("zqcode")) {
                user.setZqcode(jsonCmn.getString("zqcode"));
            }
            if (jsonCmn.has("zqInfo")) {
                user.setZqInfo(jsonCmn.getString("zqInfo"));
            }

            if (jsonCmn.has("user_role")) {
                user.setUser_role(jsonCmn.getString("user_role"));
            }

            if (jsonCmn.has("func_arg_authority")) {
                user.setFunction_list(jsonCmn.getString("func_arg_authority"));
            }
            if (jsonCmn.has("tdt_tk")) {
                user.setTianditu_tk(jsonCmn.getString("tdt_tk"));
            }
            if (jsonCmn.has("drawingReviewNo")) {
                user.setDrawingReviewNo(jsonCmn.getString("drawingReviewNo"));
            }

            // Derived fields are refreshed last, from the stored phone, password, current token
            // and real name, so they reflect the values just parsed.
            user.setUser(user.getUser_phone_num());
            user.setPwd(user.getUser_password());
            user.setToken(getToken());
            user.setUserName(user.getReal_name());

            setUser(user);

            BusinessDatabase.getInstance().getUserDao().saveUser(user);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
