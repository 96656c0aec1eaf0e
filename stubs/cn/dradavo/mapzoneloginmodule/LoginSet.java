// Stand-in for the maker's sign-in module (cn.dradavo.mapzoneloginmodule, not served by any registry):
// the module's process-wide sign-in state.
package cn.dradavo.mapzoneloginmodule;

public class LoginSet {
    public static LoginCAS userLogin = new LoginCAS();
}
