/*
 * Holds one global login state: -1 at start, 0 after an online login, 1 after an offline check or
 * network loss.
 */
package com.zallabex.zmnmodule.login;

public class LoginState {
    private static LoginState instance;
    private int state = -1;

    public static LoginState getInstance() {
        if (instance == null) {
            instance = new LoginState();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
