/*
 * Runs the emergency-help flow: it makes sure SMS and call permissions are granted, then lets the
 * user choose to call or text the help numbers stored on the logged-in user. handleSos casts its
 * context to Activity, so it must be given an Activity. When a permission is missing, it only asks
 * for permissions with REQUEST_CODE and returns. handleSos must then be called again to reach the
 * choice dialog. Each checkbox in that dialog is enabled only when its number is present, and the
 * SMS option also needs a ready SIM card.
 */
package com.zallabex.zmnmodule.log;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mapzone.common.R;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.login.UserSession;

public class SosHelper {


    private static String[] SOS_PERMISSIONS = new String[]{
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE};
    /**
     * The permission result comes back to the Activity's onRequestPermissionsResult with this
     * code.
     */
    public static int REQUEST_CODE = 1010;

    /**
     * 求救：缺少权限时先申请权限，否则弹出求救方式选择
     */
    public static void handleSos(Context context) {
        boolean isAllPermission = true;
        // Every listed permission must be granted; the loop stops at the first missing one.
        for (String permission : SOS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission((Activity) context, permission) != PackageManager.PERMISSION_GRANTED) {
                isAllPermission = false;
                break;
            }
        }

        if (!isAllPermission) {

            // An explanation dialog comes first, and only a click on a button other than cancel
            // requests the permissions.
            DialogUtils.showConfirmDialog((Activity) context, context.getString(R.string.app_name), "[获取拨打电话以及短信使用权限]:用于拨打紧急电话或者发送短信，请点确定继续。", false, new DialogUtils.DialogClickListener() {
                @Override
                public void onClickListener_try(View v, Dialog mDialog) throws Exception {
                    int id = v.getId();
                    mDialog.dismiss();
                    if (id == R.id.dialog_cancel)
                        return;
                    ActivityCompat.requestPermissions((Activity) context, SOS_PERMISSIONS, REQUEST_CODE);

                }
            });
            return;
        }
        XhUser user = UserSession.getInstance().getUser();
        // A user without a call number stops here even when an SMS number is set.
        if (user == null || TextUtils.isEmpty(user.getSos_call_phone())) {
            DialogUtils.showMessage(context, "呼叫失败，未配置求救电话，请联系管理员");
            return;
        }
        final String callPhone = user.getSos_call_phone();
        final String smsPhone = user.getSos_sms_phone();
        // The choice dialog appears when a call or SMS number exists; otherwise the message in the
        // else branch is shown.
        if (!TextUtils.isEmpty(callPhone) || !TextUtils.isEmpty(smsPhone)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(com.zallabex.zmnmodule.R.layout.xh_main_page_sos_type_select, null);
            TextView xh_main_page_sos_type_phone_number = (TextView) view.findViewById(com.zallabex.zmnmodule.R.id.xh_main_page_sos_type_phone_number);
            TextView xh_main_page_sos_type_message_number = (TextView) view.findViewById(com.zallabex.zmnmodule.R.id.xh_main_page_sos_type_message_number);
            final CheckBox phoneCheck = (CheckBox) view.findViewById(com.zallabex.zmnmodule.R.id.xh_main_page_sos_type_phone);
            final CheckBox messageCheck = (CheckBox) view.findViewById(com.zallabex.zmnmodule.R.id.xh_main_page_sos_type_message);
            // Without a call number, the box is unchecked and disabled, so the call branch in the
            // click handler cannot run.
            if (!PhoneUtils.isEmpty(callPhone)) {
                xh_main_page_sos_type_phone_number.setText("(将拨打电话:" + callPhone + ")");
                phoneCheck.setEnabled(true);
            } else {
                xh_main_page_sos_type_phone_number.setText("没有获取求救电话！");
                phoneCheck.setChecked(false);
                phoneCheck.setEnabled(false);
            }

            // The SIM check comes first, so with no SIM the SMS option is disabled even when an
            // SMS number exists.
            if (!PhoneUtils.isSimReady(context)) {
                xh_main_page_sos_type_message_number.setText("无SIM卡，不可用");
                messageCheck.setEnabled(false);
                messageCheck.setChecked(false);
            } else if (!PhoneUtils.isEmpty(smsPhone)) {
                xh_main_page_sos_type_message_number.setText("(将发送短信到:" + smsPhone + ")");
                messageCheck.setEnabled(true);
            } else {
                xh_main_page_sos_type_message_number.setText("没有获取发送短信电话！");
                messageCheck.setChecked(false);
                messageCheck.setEnabled(false);
            }

            DialogUtils.showViewDialog(context, view, "求救选择", new DialogUtils.DialogClickListener() {
                @Override
                public void onClickListener_try(View v, Dialog mDialog) throws Exception {
                    // The dialog is dismissed before anything else, so it closes on cancel as well
                    // as on confirm.
                    mDialog.dismiss();
                    int id = v.getId();
                    if (id == com.zallabex.zmnmodule.R.id.dialog_cancel)
                        return;
                    if (phoneCheck.isChecked()) {
                        //判断sim卡是否存在
                        if (PhoneUtils.isSimReady(context)) {
                            // callNumber is tried only when callEmergency returns false; the toast
                            // shows only when both return false.
                            if (PhoneUtils.callEmergency(context, callPhone) || PhoneUtils.callNumber(context, callPhone)) {
                            } else {
                                com.calvira.dradavo.util.ToastUtil.show(context, "呼叫失败，未配置求救电话，请联系管理员");
                            }
                        } else {
                            // 无SIM卡：手机号或电话号码提示检查SIM卡，否则直接拨号
                            if (PhoneUtils.isMobilePhone(callPhone) || PhoneUtils.isPhoneNumber(callPhone)) {
                                com.calvira.dradavo.util.ToastUtil.show(context, "呼叫失败，检查手机SIM卡后重试");
                            } else {
                                // The result of this call is ignored, so a failed call here shows
                                // no message.
                                PhoneUtils.callEmergency(context, callPhone);
                            }
                        }
                    }
                    // Both boxes may be checked. The call branch then runs first and the SMS is
                    // sent after it.
                    if (messageCheck.isChecked()) {
                        // The SIM is not checked again here; the box could only be enabled when a
                        // SIM was ready at dialog setup.
                        if (!PhoneUtils.sendEmergencySms(smsPhone)) {
                            com.calvira.dradavo.util.ToastUtil.show(context, "呼叫失败，未配置求救电话，请联系管理员");
                        } else {
                            com.calvira.dradavo.util.ToastUtil.showSuccessToast(context, "发送成功");
                        }
                    }
                }
            });
        } else {
            DialogUtils.showMessage(context, "发送短信失败，未配置求救电话，请联系管理员");
        }
    }
}
