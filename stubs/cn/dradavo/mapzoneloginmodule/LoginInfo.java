// Stand-in for the maker's sign-in module (cn.dradavo.mapzoneloginmodule, not served by any registry):
// the signed-in account the module keeps (phone, password, token, names).
package cn.dradavo.mapzoneloginmodule;

public class LoginInfo {
    private String user;
    private String pwd;
    private String token;
    private String userName;
    private String userID;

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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
