/*
 * Checks an account and password offline against the user stored in BusinessDatabase. On a match
 * it makes that user the session user and sets LoginState to 1.
 */
package com.zallabex.zmnmodule.login;

import android.text.TextUtils;

import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;

public class LoginValidator {
    private String account;
    private String password;

    public LoginValidator(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public int validate() {
        // The record is looked up first, so with no stored record the result is 4 even for an
        // empty account or password.
        XhUser user = loadUser(account);
        if (user == null) {
            return 4;//无历史登录记录
        }
        String savedPhone = user.getUser_phone_num();
        String savedPassword = user.getUser_password();


        if (TextUtils.isEmpty(account)) {
            return 1;//账号为空
        }

        if (TextUtils.isEmpty(password)) {
            return 2;//密码为空
        }

        // Both values must exactly equal the stored phone and password; only a match reaches the
        // return of 0.
        if (!(account.equals(savedPhone) && password.equals(savedPassword))) {
            return 3;//账号或密码错误
        }
        LoginState.getInstance().setState(1);
        UserSession.getInstance().setUser(user);
        return 0;
    }

    private XhUser loadUser(String phone) {
        try {
            if (BusinessDatabase.getInstance().getUserDao().hasUser()) {
                return BusinessDatabase.getInstance().getUserDao().getUser(phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
