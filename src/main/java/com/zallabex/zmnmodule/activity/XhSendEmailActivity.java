/*
 * Collects a feedback text, without requiring login, and sends it in the background together with
 * device and user details. A text watcher strips "/" and caps the text at 200 characters. The
 * submit button needs either non-empty text or a non-empty log folder under the app root, and it
 * stops with an error dialog when there is no network. It then starts FeedbackUploadTask and
 * closes the screen immediately. The task adds user details, device authorization info, Wi-Fi
 * connection info and a saved phone number to the text. It then writes the result as a timestamped
 * file into the log folder and calls EmailUtils.sendEmail.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.NetworkUtils;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.mzauthorization.AuthorizationManager;
import com.mzauthorization.DeviceAuthorization;
import com.mzauthorization.bean.DeviceInfoBean;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login.UserSession;
import com.calvira.dradavo.error.uploadLog.EmailUtils;

import java.io.File;
import java.io.FileOutputStream;

public class XhSendEmailActivity extends MzTitleBarActivity {
    // 反馈内容
    private EditText contentInput;
    // 上传选项
    private CheckBox uploadLogCheck;

    private Button submitButton;


    /**
     * 文本监听
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // Replacing the text re-enters this watcher. The second pass finds no "/" and stops.
            if (charSequence.toString().contains("/")) {
                String substring = charSequence.toString().replace("/", "");
                contentInput.setText(substring);
                Toast.makeText(XhSendEmailActivity.this, "\u6682\u65f6\u4e0d\u652f\u6301\u7279\u6b8a\u5b57\u7b26\uff01", Toast.LENGTH_SHORT).show();

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Pasting 250 characters keeps the first 200. The setText call re-enters the watcher
            // with a length of 200, which no longer exceeds the limit.
            int index = 200;
            if (s.length() > index) {

                String changeStr = s.toString().substring(0, index);
                contentInput.setText(changeStr);
                Toast.makeText(XhSendEmailActivity.this, "\u6700\u591a\u53ef\u8f93\u5165" + index + "\u4e2a\u6587\u5b57", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected boolean needCheckLogin() {
        // Returning false lets the screen open without a signed-in user, which is why
        // FeedbackUploadTask falls back through several user sources.
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(cn.dradavo.mapzone.R.layout.xh_feed_back);
        setTitle("\u95ee\u9898\u53cd\u9988");

        setPageName("\u95ee\u9898\u53cd\u9988\u754c\u9762");

        initView();

        // 绑定监听器
        contentInput.addTextChangedListener(contentWatcher);

    }


    private void initView() {
        contentInput = (EditText) findViewById(cn.dradavo.mapzone.R.id.xh_feed_back_content);
        uploadLogCheck = (CheckBox) findViewById(cn.dradavo.mapzone.R.id.xh_feed_back_upload_log_check);
        submitButton = (Button) findViewById(cn.dradavo.mapzone.R.id.xh_feed_back_upload_btn);
        // 绑定提交上传事件
        submitButton.setOnClickListener(new MzOnClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // 验证内容
                String mapzoneLogPath = AppSettings.getInstance().getRootPath() + "/\u65e5\u5fd7/";

                File file = new File(mapzoneLogPath);

                // Submission is blocked only when the log folder is missing or empty and the text
                // is also empty. If the folder contains at least one file, empty text is accepted.
                if (!file.exists() || (file.exists() && (file.listFiles().length == 0))) {
                    // 如果日志不存在（需带有内容）且内容也为空，弹框提示上传错误
                    if (TextUtils.isEmpty(contentInput.getText().toString())) {
                        Toast.makeText(XhSendEmailActivity.this.context, "\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u586b\u5199\u53cd\u9988\u5185\u5bb9", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // 内容验证通过，提交上传数据
                submitButton.setEnabled(false);

                if (isNetworkUnavailable()) {
                    DialogUtils.dismissProgress();
                    DialogUtils.showError(XhSendEmailActivity.this, "\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528,\u8bf7\u60a8\u7a0d\u540e\u518d\u8bd5\uff01");
                    submitButton.setEnabled(true);
                    return;
                }

                submitFeedback();

                // finish() runs right after execute(), so the upload continues while the screen
                // closes and its outcome is never shown.
                finish();
            }
        });
    }




    /**
     * True only for NETWORK_NO. Every other network type counts as available.
     */
    private boolean isNetworkUnavailable() {
        NetworkUtils.NetworkType netWorkType = NetworkUtils.getNetworkType();

        return netWorkType == NetworkUtils.NetworkType.NETWORK_NO;
    }


    /**
     * 异步上传问题反馈 AsyncTask
     */
    class FeedbackUploadTask extends AsyncTask<Integer, Integer, Boolean> {

        private Context context;

        private String content;

        /**
         * With a session user, content becomes the labelled block from buildFeedbackInfo.
         * Otherwise the CAS login user is appended, or else the last login user id. If neither
         * exists, the raw text is kept.
         */
        public FeedbackUploadTask(Context context, boolean isUploadLog, String content) {
            this.context = context;
            XhUser userInfo = UserSession.getInstance().getUser();
            if (userInfo != null) {
                this.content = buildFeedbackInfo(content);
            } else {
                LoginCAS userLogin = LoginSet.userLogin;
                if (userLogin != null && userLogin.getLoginInfo() != null) {
                    this.content = content + "" + " " + "\u7528\u6237" + LoginSet.userLogin.getLoginInfo().getUser();
                } else {
                    String lastLoginUserId = AppSettings.getInstance().getLastLoginUserId();
                    if (!TextUtils.isEmpty(lastLoginUserId)) {
                        this.content = content + "" + " " + "\u7528\u6237" + lastLoginUserId;
                    } else {
                        this.content = content;
                    }
                }

            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            EmailUtils emailUtil = new EmailUtils();
            StringBuilder stringBuilder = new StringBuilder();
            DeviceAuthorization authorizationUtil = AuthorizationManager.getInstance().getAuthorization();
            if (authorizationUtil == null) {
                // Falls back to a new DeviceAuthorization when the manager holds none.
                authorizationUtil = new DeviceAuthorization(XhSendEmailActivity.this);
            }
            DeviceInfoBean deviceInfoBean = authorizationUtil.getLocalInfo();
            DeviceInfoBean savedDeviceInfoBean = authorizationUtil.getSavedInfo();

            stringBuilder.append("\u672c\u673a\u4fe1\u606f:").append(deviceInfoBean.getInfo().toString());
            stringBuilder.append("\n").append("\u4fdd\u5b58\u4fe1\u606f:").append(savedDeviceInfoBean.getInfo().toString());

            // add local info to content
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            stringBuilder.append("\n").append("wifi\u72b6\u51b5:").append(wifiManager.getConnectionInfo().toString());
            // Reads the outer activity's "user_info" preferences. The phone number is empty if
            // none was saved.
            SharedPreferences pre = getSharedPreferences("user_info", MODE_PRIVATE);
            String userPhone = pre.getString("last_login_phone", "");
            content += "\n" + stringBuilder.toString() + "\n" + userPhone;

            // write to file txt
            try {
                // The millisecond timestamp prefix gives each feedback file its own name. The
                // delete below only matters on a name collision.
                String fileName = System.currentTimeMillis() + "\u53cd\u9988\u5185\u5bb9.txt";
                String path = AppSettings.getInstance().getRootPath() + "/\u65e5\u5fd7/" + fileName;

                File file0 = new File(path);
                if (file0.exists()) {
                    // If file exists, delete it. Restart create it.
                    file0.delete();
                }

                if (TextUtils.isEmpty(path)) {
                    return emailUtil.sendEmail(context);
                }

                File file = new File(path);
                // Creates the log folder if it is missing. If createNewFile returns false, nothing
                // is written, but the email step below still runs.
                file.getParentFile().mkdirs();
                if (file.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // getBytes uses the platform default charset.
                        fos.write(content.getBytes(), 0, content.getBytes().length);
                    } finally {
                        fos.close();
                    }
                }
            } catch (Exception ex) {
                // A failure while writing the file is only printed, and the send below still runs.
                ex.printStackTrace();
            }


            // sendEmail is called whether or not the file was written. Any exception from it
            // becomes false.
            try { return emailUtil.sendEmail(context); } catch (Exception ex) { ex.printStackTrace(); return false; }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        @SuppressLint("ShowToast")
        protected void onPostExecute(Boolean sendResult) {
            super.onPostExecute(sendResult);
        }

    }

    /**
     * 提交反馈内容
     */
    private void submitFeedback() {

        // Hands the current text to the task, which runs on a background thread.
        FeedbackUploadTask uploadTask = new FeedbackUploadTask(this,
                uploadLogCheck.isChecked(), contentInput.getText().toString());
        uploadTask.execute(100);

    }

    /**
     * 拼接用户及设备信息与反馈内容
     */
    private String buildFeedbackInfo(String content) {
        try {
            String appVersion = getResources().getString(R.string.app_version);
            String android = Build.VERSION.RELEASE;
            String brand = Build.MODEL;
            String modelNum = Build.BRAND;
            int sdkVersionNum = Build.VERSION.SDK_INT;
            XhUser userInfo = UserSession.getInstance().getUser();
            String org_name = "";
            String user_department = "";
            String user_phone = "";
            String user_name = "";
            if (userInfo != null) {
                org_name = userInfo.getOrg_name();
                user_department = userInfo.getUser_department();
                user_phone = userInfo.getUser_phone_num();
                user_name = userInfo.getUserName();
            }

            String info = "app\u7248\u672c:" + appVersion + "; \n";
            info += "APP \u8d26\u53f7:" + user_phone + "; \n";
            info += "\u59d3\u540d:" + user_name + "; \n";
            info += "\u7ec4\u7ec7\u673a\u6784:" + org_name + "; \n";
            info += "\u5355\u4f4d\u540d\u79f0:" + user_department + "; \n";

            info += "\u624b\u673a\u7cfb\u7edf\u7248\u672c\u53f7:" + android + "; \n";
            info += "\u624b\u673a\u578b\u53f7:" + brand + "; \n";
            info += "\u624b\u673a\u5382\u5546:" + modelNum + "; \n";
            info += "Android sdk\u7248\u672c:" + sdkVersionNum + "; \n";
            info += "\u53cd\u9988\u610f\u89c1:" + content + "; \n";
            return info;
        } catch (Exception ex) {
            return content + ";\n" + ex.getMessage();
        }
    }


}
