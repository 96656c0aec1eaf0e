/*
 * Lets the signed-in user change their password. On create it caches the session user's stored
 * password in oldPassword. The change button runs attemptChange, which validates the three inputs
 * against that cached value, against each other and against a pattern, and calls
 * submitPasswordChange only if every check passes. The request sends the session token, the cached
 * old password and the new one. On result code "0" the session user gets the new password, is
 * saved to the database, and the screen closes; code "2" and request failures show error dialogs.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvira.dradavo.listener.MzOnClickListener;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.utils.weight.NetworkChecker;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhResetPasswordActivity extends BaseZHActivity {


    EditText oldPasswordInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    Button changeButton;
    // 维护旧密码，新密码
    private String oldPassword;
    private String newPassword;

    /**
     * Text placed into the tv_specialvalue view on create.
     */
    private String passwordHint = "\u5bc6\u7801\u652f\u6301\u5b57\u6bcd\u3001\u6570\u5b57\u3001\u7279\u6b8a\u5b57\u7b26!#$%^&*.+-_,:;";


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.xh_activity_reset_password);
        setTitle("\u4fee\u6539\u5bc6\u7801");
        oldPasswordInput = (EditText) findViewById(R.id.print_old_psw);
        newPasswordInput = (EditText) findViewById(R.id.print_new_psw);
        confirmPasswordInput = (EditText) findViewById(R.id.print_new_psw_again);
        changeButton = (Button) findViewById(R.id.xh_change_psw);

        TextView passwordInfoTv = (TextView) findViewById(R.id.tv_specialvalue);

        passwordInfoTv.setText(passwordHint);

        changeButton.setOnClickListener(changeClickListener);
        // Leaves oldPassword null when the session has no user. In that case every non-empty
        // old-password input fails the equality check in attemptChange.
        loadCurrentPassword();


    }

    public MzOnClickListener changeClickListener = new MzOnClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            // The id check means the listener acts only for the change button.
            if (view.getId() == R.id.xh_change_psw) {
                attemptChange();
            }
        }
    };

    // 提交到后台更新密码
    private void submitPasswordChange() {
        // A true result stops here, before any request is sent.
        if (NetworkChecker.getInstance().checkNetworkAndTip(context)) {
            return;
        }
        // The new password is read from the input again here, while the local user receives the
        // newPassword field set in attemptChange. Both hold the same trimmed text as long as the
        // input has not changed in between.
        AppExecutor.getInstance().getApi().updatePassword(UserSession.getInstance().getToken(), oldPassword, newPasswordInput.getText().toString().trim(), new ResponseCallback() {
            @Override
            public void onActionResponse(String resultCode) throws IOException {

            }

            @Override
            public void onSuccess(String resultCode, String hint) {
                // Only codes "0" and "2" are handled. Any other code leaves the screen open
                // without a dialog.
                switch (resultCode) {
                    case "0":  // 修改成功
                        // 更新本地用户密码依赖于网络返回
                        // 修改成功之后维护user #password
                        XhUser user = UserSession.getInstance().getUser();
                        // Both password fields are updated, and loadCurrentPassword reads
                        // getUser_password, so a later visit compares against the new value.
                        user.setPwd(newPassword);
                        user.setUser_password(newPassword);
                        com.calvira.dradavo.view.DialogUtils.showSuccess(XhResetPasswordActivity.this, "\u5bc6\u7801\u4fee\u6539\u6210\u529f");
                        // 保存到数据库
                        BusinessDatabase.getInstance().getUserDao().saveUser(UserSession.getInstance().getUser());
                        finish();
                        break;
                    case "2":// 密码错误
                        com.calvira.dradavo.view.DialogUtils.showError(XhResetPasswordActivity.this,"\u5bc6\u7801\u4fee\u6539\u5931\u8d25\uff0c\u539f\u59cb\u5bc6\u7801\u9519\u8bef");
                        break;
                }

            }

            @Override
            public void onFailure(String errorMessage) {
                com.calvira.dradavo.view.DialogUtils.showError(XhResetPasswordActivity.this,"\u5bc6\u7801\u4fee\u6539\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + errorMessage);
            }

        });

    }

    // 加载用户旧密码
    private void loadCurrentPassword() {
        // With no session user, the method returns early and oldPassword stays unset.
        XhUser user = UserSession.getInstance().getUser();
        if (user == null) {
            return;
        }
        oldPassword = user.getUser_password();
        String userId = user.getUser_id();
    }

    /**
     * Checks run in this order, and only the first failure's dialog is shown: old input empty, old
     * input differs from the cached password, either new input empty, the two new inputs differ,
     * new equals old, pattern mismatch. newPassword is assigned before the checks because
     * submitPasswordChange's success path reads it.
     */
    public void attemptChange() {
        hideKeyboard();
        String oldPsw = oldPasswordInput.getText().toString().trim();
        newPassword = newPasswordInput.getText().toString().trim();
        String newPswAgain = confirmPasswordInput.getText().toString().trim();

        if (TextUtils.isEmpty(oldPsw)) {
            com.calvira.dradavo.view.DialogUtils.showError(this, "\u5bc6\u7801\u4fee\u6539\u5931\u8d25\uff0c\u8bf7\u8f93\u5165\u65e7\u5bc6\u7801");
        } else if (!oldPsw.equals(oldPassword)) {
            // 判断旧密码一致性
            com.calvira.dradavo.view.DialogUtils.showError(this, "\u5bc6\u7801\u4fee\u6539\u5931\u8d25\uff0c\u65e7\u5bc6\u7801\u9519\u8bef");
        } else if (PhoneUtils.isEmpty(newPassword) || PhoneUtils.isEmpty(newPswAgain)) {
            com.calvira.dradavo.view.DialogUtils.showError(this,"\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");

        } else if (!newPassword.equals(newPswAgain)) {
            com.calvira.dradavo.view.DialogUtils.showError(this, "\u5bc6\u7801\u4fee\u6539\u5931\u8d25\uff0c\u4e24\u6b21\u65b0\u5bc6\u7801\u4e0d\u4e00\u81f4");
        } else if(oldPsw.equals(newPassword)){
            com.calvira.dradavo.view.DialogUtils.showError(this, "\u5bc6\u7801\u4fee\u6539\u5931\u8d25\uff0c\u65b0\u5bc6\u7801\u4e0e\u65e7\u5bc6\u7801\u4e00\u81f4");
        }
        else {
            // newPswAgain equals newPassword at this point, so checking either one gives the same
            // result.
            if (!isValidPassword(newPswAgain)) {
                com.calvira.dradavo.view.DialogUtils.showError(this, "\u65b0\u5bc6\u7801\u5fc5\u987b\u662f8\u4f4d\u523016\u4f4d\uff0c\u4e14\u5305\u542b\u5b57\u6bcd\uff0c\u5b57\u7b26\uff0c\u6570\u5b57");
            } else {
                submitPasswordChange();
            }

        }

    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null if the window has no decor view yet. There is then no window
        // token to hide the keyboard from.
        View v = getWindow().peekDecorView();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    /**
     * The lookaheads require at least one digit, one ASCII letter and one of the listed special
     * characters. The whole string must be 8 to 16 characters drawn only from those sets. For
     * example, "abc12345!" (9 characters) passes, "abcdefgh1" fails for lack of a special
     * character, and "ab1!" fails on length. The pattern is compiled again on each call.
     */
    public boolean isValidPassword(String password) {
        // 定义正则表达式模式
        String pswParrent = "^(?=.*\\d)(?=.*[a-zA-Z])(?=.*[!#$%^&*.+\\-_,:;'])[\\da-zA-Z!#$%^&*.+\\-_,:;']{8,16}$";

        Pattern pattern = Pattern.compile(pswParrent);
        Matcher matcher = pattern.matcher(password);

        // 返回匹配结果
        if (matcher.matches()) {
            return true;
        } else
            return false;
    }
}
