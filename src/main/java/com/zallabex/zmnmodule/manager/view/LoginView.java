package com.zallabex.zmnmodule.manager.view;

/**
 * 登录页面
 */
public interface LoginView {

    void resetLoginButton();

    void gotoMain();
}
