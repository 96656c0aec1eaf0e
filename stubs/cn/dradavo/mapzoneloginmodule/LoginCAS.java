// Stand-in for the maker's sign-in module (cn.dradavo.mapzoneloginmodule, not served by any registry):
// holder of the current account and of the phone/password last used to sign in.
package cn.dradavo.mapzoneloginmodule;

public class LoginCAS {
    private LoginInfo loginInfo;
    private String user;
    private String pwd;

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
