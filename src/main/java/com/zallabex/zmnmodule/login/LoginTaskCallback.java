/*
 * Hands a successful login response, with the task's phone and password, to
 * LoginManager.onLoginSuccess; a failed status, or a response containing the administrator-contact
 * message, is dropped without notice.
 */
package com.zallabex.zmnmodule.login;

import com.calvira.dradavo.callback.LoginCallback;
import com.calvira.dradavo.util.Logger;

class LoginTaskCallback extends LoginCallback<String> {
    private final LoginTask task;

    LoginTaskCallback(LoginTask task) {
        this.task = task;
    }

    @Override
    protected void onResult(boolean status, String data) throws Exception {

        if(data.contains("请联系管理员确认用户名或密码是否正确")){
            return;
        }

        if (status) {
            Logger.write("打开登录页面XhLoginActivity: 准备登录  点击登录按钮  登录成功");
            task.manager.onLoginSuccess(data, task.phone, task.password);
        }

    }
}
