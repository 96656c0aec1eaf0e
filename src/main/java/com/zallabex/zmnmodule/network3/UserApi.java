/*
 * Wraps the user-related server calls: password change, profile read and update, nearby and team
 * member queries, address book, organisation levels, position polling and login. Most methods fill
 * a request builder with the shared host and service path, an action name and form parameters,
 * attach the callback and return the int from HttpClient. getLoginUserInfo uses the looper variant
 * and getMateDetails uses the delayed one. requestLoopMessage runs its request on its own thread
 * and delivers the result on the main thread. The class holds no fields, so nothing carries over
 * between calls.
 */
package com.zallabex.zmnmodule.network3;

import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.log.CryptoUtil;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.util.CodecUtils;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

public class UserApi {
    //修改密码
    public int updatePassword(String token, String oldPassword, String newPassword, ResponseCallback callback) {
        // Both passwords are replaced by their digestHex output before they go into the request.
        oldPassword = CodecUtils.digestHex(oldPassword);
        newPassword = CodecUtils.digestHex(newPassword);
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("updatePassword.do");
        builder.addParam("token", token);
        builder.addParam("oldPassword", oldPassword);
        builder.addParam("newPassword", newPassword);
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        // Returns whatever HttpClient.execute returns for this handler; the server response
        // reaches the caller only through callback.
        return HttpClient.getInstance().execute(handler);
    }

    //获取登录用户详细信息
    public int getLoginUserInfo(String token, String userid, ResponseCallback callback) {
        // Only the token is sent. The request goes through LooperResponseHandler and
        // executeOnLooper instead of the plain execute used by the other calls.
        LooperResponseHandler.Builder builder = new LooperResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("getLoginUserInfo.do");
        builder.addParam("token", token);
        builder.setCallback(callback);
        LooperResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "获取用户信息");
        return HttpClient.getInstance().executeOnLooper(handler);
    }

    //修改登录用户详细信息
    public int updateLoginUserInfo(String token, String name, String sex, String tel, String zhyl, String minzu, String hyzk, String duty, String errTel, String jjlxr, ResponseCallback callback) {
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("updateLoginUserInfo.do");
        // The server's parameter names differ from the argument names: zhyl is sent as education,
        // minzu as nation, hyzk as maritalStatus, duty as position, errTel as SMS and jjlxr as
        // emergencyContactPhone.
        builder.addParam("token", token);
        builder.addParam("name", name);
        builder.addParam("sex", sex);
        builder.addParam("tel", tel);
        builder.addParam("education", zhyl);
        builder.addParam("nation", minzu);
        builder.addParam("maritalStatus", hyzk);
        builder.addParam("position", duty);
        builder.addParam("SMS", errTel);
        builder.addParam("emergencyContactPhone", jjlxr);

        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        return HttpClient.getInstance().execute(handler);
    }

    //查询附近队员
    public int queryOnlineNearby(String token, String orgbh, String pos_x, String pos_y, String radius, ResponseCallback callback) {
        // A null or empty radius defaults to "10000".
        if(TextUtils.isEmpty(radius)){
            radius = "10000";
        }
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("queryHlyOnlineInfoByCircle.do");
        builder.addParam("token", token);
        // orgbh is sent under the name hlyId.
        builder.addParam("hlyId", orgbh);
        builder.addParam("x", pos_x);
        builder.addParam("y", pos_y);
        builder.addParam("radius", radius);
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始我的附近队友接口");
        return HttpClient.getInstance().execute(handler);
    }

    public int getMateDetails(String token, String hlyid, boolean isPhoneFlag, ResponseCallback callback) {
        String param_action = "getMateDetailsById.do";
        String param_name = "i_userid";
        //判断是否电话
        if (isPhoneFlag) {
            param_action = "getMateDetails.do";
            param_name = "tel";
        }
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction(param_action);
        builder.addParam("token", token);
        builder.addParam(param_name, hlyid);
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始我的队友详情接口");
        return HttpClient.getInstance().executeDelayed(handler);
    }

    public int getAddressList(String token, String c_orgbh, String pagenum, String rowsnum, ResponseCallback callback) {
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("getAddressList.do");
        builder.addParam("token", token);
        // pagenum and rowsnum are passed through as given for paging; no defaults are applied.
        builder.addParam("c_orgbh", c_orgbh);
        builder.addParam("pagenum", pagenum);
        builder.addParam("rowsnum", rowsnum);
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始请求通讯录");
        return HttpClient.getInstance().execute(handler);

    }

    public int getOrgLevelList(String token, String c_orgbh, ResponseCallback callback) {
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("getOrgLevelList.do");
        builder.addParam("token", token);
        builder.addParam("c_orgbh", c_orgbh);
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始请求组织机构级别");
        return HttpClient.getInstance().execute(handler);
    }


    /**
     * 轮询通知公告（心跳接口 heartBeat.do，当前瓦片坐标 x、y）。应答在主线程交给 onSuccess(status, 应答)，
     * status 为 "9" 时也一样（由调用方重新登录）；没有应答时 onFailure。
     */
    public int requestLoopMessage(String y, String x, final ResponseCallback callback) {
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("heartBeat.do");
        // The token comes from the current session rather than from an argument. The signature
        // takes y before x, and each is sent under its own name.
        builder.addParam("token", com.zallabex.zmnmodule.login.UserSession.getInstance().getToken());
        builder.addParam("x", x);
        builder.addParam("y", y);
        final ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始轮询通知公告");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread because executeForString hands back the response text
                // directly instead of through a callback.
                final String result = HttpClient.getInstance().executeForString(handler);
                AppExecutor.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A response that is empty or does not start with "{" counts as a failure,
                        // and the raw text is appended to the message.
                        if (TextUtils.isEmpty(result) || !result.startsWith("{")) {
                            callback.onFailure("返回结果为空值" + result);
                            return;
                        }
                        // 与 ResponseHandler 一样：解析或回调中的异常交给 onFailure
                        try {
                            // The code read by ResponseParser is passed as status. Because an
                            // exception thrown inside onSuccess is also caught here, onFailure can
                            // follow an onSuccess that partly ran.
                            callback.onSuccess(new ResponseParser(result).getCode(), result);
                        } catch (Exception e) {
                            callback.onFailure("链接失败，错误信息： " + e.getMessage());
                        }
                    }
                });
            }
        }).start();
        // Returns 0 at once; the real outcome arrives later through callback.
        return 0;
    }

    public int getHlyPosition(String token, String hlyid, String extent, String zoom, ResponseCallback callback) {
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("getHlyPosition.do");
        builder.addParam("token", token);
        // hlyid is sent as org_bh, together with the map extent and zoom.
        builder.addParam("org_bh", hlyid);
        builder.addParam("extent", extent);
        builder.addParam("zoom", zoom);
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始我的队员（聚合数据）接口");
        return HttpClient.getInstance().execute(handler);
    }

    /**
     * 密码登录交互
     *
     * @param name 用户名
     * @param pwd  密码 MD5自动加密
     */
    public int userLogin(String name, String pwd, ResponseCallback callback) {
        if (name.length() > 11) {
            // 用户名大于11位时先加密再传给后台
            String cname = null;
            try {
                // If encryption throws or returns an empty string, the check below keeps the plain
                // name, so the request is still sent.
                cname = CryptoUtil.encrypt(name, "YOUR_ENCRYPTION_KEY");
                Log.i(PhoneUtils.defaultValue, "  加密后: "+ cname);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(cname)) {
                name = cname;
            }
        }

        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("sthly-v1/userLogin");
        builder.addParam("userName", name);
        // The password is digested here, so callers pass it in plain form.
        builder.addParam("password", CodecUtils.digestHex(pwd));
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "用户开始登录");
        return HttpClient.getInstance().execute(handler);
    }
}
