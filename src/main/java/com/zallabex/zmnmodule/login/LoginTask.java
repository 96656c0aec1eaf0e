/*
 * Runnable for the F2A login path: it fetches a public key, gets a code for the stored key from
 * MzF2AModule and calls LoginHelper.loginWithCode, whose callback reaches the owning LoginManager.
 */
package com.zallabex.zmnmodule.login;

import com.zallabex.zmnmodule.login2.LoginHelper;
import com.zallabex.zmnmodule.verification.LoginResultInfo;
import com.zallabex.zmnmodule.verification.MzF2AModule;

import org.json.JSONObject;

// 使用F2A动态码登录
class LoginTask implements Runnable {
    final String ssoKey;
    final LoginManager manager;
    final String phone;
    final String password;

    LoginTask(LoginManager loginManager, String ssoKey, String phone, String password) {
        this.manager = loginManager;
        this.ssoKey = ssoKey;
        this.phone = phone;
        this.password = password;
    }

    @Override
    public void run() {
        LoginResultInfo resultInfo = com.zallabex.zmnmodule.log.LoginManager.getInstance().requestPublicKey();
        // If the key request fails, the task ends silently and the manager's callback is never
        // told.
        if (!resultInfo.isSuccess()) {
            return;
        }
        try {
            String body = resultInfo.getBody();
            JSONObject object = new JSONObject(body);
            String publicKey = object.getString("publicKey");
            // Concatenating with "" turns the code into a string before it is sent.
            String code = "" + MzF2AModule.getInstance().getCode(ssoKey);
            LoginHelper.loginWithCode(phone, password, code, publicKey, new LoginTaskCallback(this));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

}
