/*
 * Lets the user send an SOS by phone call, by SMS, or both, using the numbers stored on the
 * current XhUser. sendSosMsg first checks the SMS and call permissions, then requires both a
 * configured call number and a configured SMS number. It then builds a selection view whose
 * checkboxes are enabled only when a number exists and, for SMS, when a usable SIM is present, and
 * shows this view in a dialog. The dialog's confirm handler places the call and sends the message
 * according to the checked boxes.
 */
package com.zallabex.zmnmodule.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mapzone.common.view.contacts.Utils;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.helper.user_status.UserManager;
import com.zallabex.zmnmodule.utils.string.StringUtils;

/**
 * 用于处理发送呼叫电话和发送短信逻辑
 */
public class XhSendSosMsgUtil {
    /**
     * Passed as the request code to every permission check in sendSosMsg.
     */
    public static final int GET_ADJUNCT_TAG = 1000;
    /**
     * The two permissions checked, in this order, before anything else happens.
     */
    private static String[] CAMERAS = new String[]{"android.permission.SEND_SMS", "android.permission.CALL_PHONE"};

    /**
     * The context must be an Activity, because it is cast to Activity for the permission checks.
     */
    public static void sendSosMsg(Context context) {
        boolean hasAllPermissions = true;
        // The loop stops at the first permission that Utils.checkHasPermission reports as missing,
        // and the method then returns without showing anything.
        for (String permission : CAMERAS) {
            hasAllPermissions = Utils.checkHasPermission((Activity) context, permission, GET_ADJUNCT_TAG);
            if (!hasAllPermissions) {
                break;
            }
        }
        if (!hasAllPermissions) {
            return;
        }
        XhUser xhUser = UserManager.getInstance().getXhUser();
        // Both the call number and the SMS number must be configured; each missing one ends the
        // method with its own error dialog, so the selection dialog appears only when both exist.
        if (xhUser == null || TextUtils.isEmpty(xhUser.getSos_call_phone())) {
            DialogUtils.showMessage(context, "呼叫失败，未配置求救电话，请联系管理员");
            return;
        }
        String callNumberStr = xhUser.getSos_call_phone();
        String sendMsgNumberStr = xhUser.getSos_sms_phone();
        if (xhUser == null || TextUtils.isEmpty(sendMsgNumberStr)) {
            DialogUtils.showMessage(context, "发送短信失败，未配置求救电话，请联系管理员");
            return;
        }

        //求救方式选择布局
        View bottCollectView = LayoutInflater.from(context).inflate(R.layout.xh_main_page_sos_type_select, null);
        TextView phone_number_txt = (TextView) bottCollectView.findViewById(R.id.xh_main_page_sos_type_phone_number);
        TextView message_number_txt = (TextView) bottCollectView.findViewById(R.id.xh_main_page_sos_type_message_number);
        CheckBox cb_phone = (CheckBox) bottCollectView.findViewById(R.id.xh_main_page_sos_type_phone);
        CheckBox cb_message = (CheckBox) bottCollectView.findViewById(R.id.xh_main_page_sos_type_message);
        if (!StringUtils.stringIsNullOrEmpty(callNumberStr)) {
            phone_number_txt.setText("(将拨打电话:" + callNumberStr + ")");
            cb_phone.setEnabled(true);
        } else {
            phone_number_txt.setText("没有获取求救电话！");
            cb_phone.setChecked(false);
            cb_phone.setEnabled(false);
        }
        // Without a usable SIM the SMS option is disabled and unchecked, even when a number is
        // configured.
        if (!StringUtils.isCanUseSim(context)) {
            message_number_txt.setText("无SIM卡，不可用");
            cb_message.setEnabled(false);
            cb_message.setChecked(false);
        } else if (!StringUtils.stringIsNullOrEmpty(sendMsgNumberStr)) {
            message_number_txt.setText("(将发送短信到:" + sendMsgNumberStr + ")");
            cb_message.setEnabled(true);
        } else {
            message_number_txt.setText("没有获取发送短信电话！");
            cb_message.setChecked(false);
            cb_message.setEnabled(false);
        }
        DialogUtils.showViewDialog(context, bottCollectView, "求救选择", new DialogUtils.DialogClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) throws Exception {
                // The dialog is dismissed before any action is taken, and the cancel button does
                // nothing else.
                dialog.dismiss();
                if (v.getId() == R.id.dialog_cancel) {

                } else {
                    if (cb_phone.isChecked()) {
                        // Without a SIM, mobile and landline numbers are refused with an error,
                        // while any other number is passed to callSpecialPhone.
                        if(!StringUtils.isCanUseSim(context)){
                            //无SIM卡时只拨打非手机、非固话号码
                            if (StringUtils.isMobile(callNumberStr) || StringUtils.isPhone(callNumberStr)) {
                                DialogUtils.showMessage(context, "呼叫失败，检查手机SIM卡后重试");
                            } else {
                                StringUtils.callSpecialPhone(context, callNumberStr);
                            }
                        }else{
                            // With a SIM, callPhone is tried first and callSpecialPhone is the
                            // fallback; the error is shown only when both return false.
                            if(!StringUtils.callPhone(context, callNumberStr)){
                                if(!StringUtils.callSpecialPhone(context, callNumberStr)){
                                    DialogUtils.showMessage(context, "呼叫失败，未配置求救电话，请联系管理员");
                                }
                            }
                        }
                    }

                    // This check is independent of the call, so checking both boxes attempts the
                    // call and then the SMS; a false result from sendMessge shows an error,
                    // otherwise a long toast confirms the send.
                    if (cb_message.isChecked()) {
                        if(!StringUtils.sendMessge(sendMsgNumberStr)){
                            DialogUtils.showMessage(context, "呼叫失败，未配置求救电话，请联系管理员");
                        } else{
                            com.calvira.dradavo.util.ToastUtil.showLongToast(context, "发送成功");
                        }
                    }
                }
            }
        });
    }
}
