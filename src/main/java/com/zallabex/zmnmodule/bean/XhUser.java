package com.zallabex.zmnmodule.bean;

import cn.dradavo.mapzoneloginmodule.LoginInfo;

/**
 * 巡护用户：登录账号与服务器返回的用户信息
 */
public class XhUser extends LoginInfo {
    private String user_phone_num;
    private String user_password;
    private String user_id;
    private String real_name;
    private String user_department;
    private String sos_sms_phone;
    private String sos_call_phone;
    private String sex;
    private String education;
    private String nation;
    private String maritalStatus;
    private String position;
    private String enable_trtccalling;
    private String org_id;
    private String org_bh;
    private String org_name;
    private String layer_version;
    private String zqcode;
    private String zqInfo;
    private String user_role;
    private String function_list;
    private String tianditu_tk;
    private String drawingReviewNo;

    public String getUser_phone_num() {
        return user_phone_num;
    }

    public void setUser_phone_num(String user_phone_num) {
        this.user_phone_num = user_phone_num;
    }

    public String getUser_password() {
        return user_password;
    }

    public void setUser_password(String user_password) {
        this.user_password = user_password;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getUser_department() {
        return user_department;
    }

    public void setUser_department(String user_department) {
        this.user_department = user_department;
    }

    public String getSos_sms_phone() {
        return sos_sms_phone;
    }

    public void setSos_sms_phone(String sos_sms_phone) {
        this.sos_sms_phone = sos_sms_phone;
    }

    public String getSos_call_phone() {
        return sos_call_phone;
    }

    public void setSos_call_phone(String sos_call_phone) {
        this.sos_call_phone = sos_call_phone;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getEnable_trtccalling() {
        return enable_trtccalling;
    }

    public void setEnable_trtccalling(String enable_trtccalling) {
        this.enable_trtccalling = enable_trtccalling;
    }

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getOrg_bh() {
        return org_bh;
    }

    public void setOrg_bh(String org_bh) {
        this.org_bh = org_bh;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public String getLayer_version() {
        return layer_version;
    }

    public void setLayer_version(String layer_version) {
        this.layer_version = layer_version;
    }

    public String getZqcode() {
        return zqcode;
    }

    public void setZqcode(String zqcode) {
        this.zqcode = zqcode;
    }

    public String getZqInfo() {
        return zqInfo;
    }

    public void setZqInfo(String zqInfo) {
        this.zqInfo = zqInfo;
    }

    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public String getFunction_list() {
        return function_list;
    }

    public void setFunction_list(String function_list) {
        this.function_list = function_list;
    }

    public String getTianditu_tk() {
        return tianditu_tk;
    }

    public void setTianditu_tk(String tianditu_tk) {
        this.tianditu_tk = tianditu_tk;
    }

    public String getDrawingReviewNo() {
        return drawingReviewNo;
    }

    public void setDrawingReviewNo(String drawingReviewNo) {
        this.drawingReviewNo = drawingReviewNo;
    }
}
