package com.zallabex.zmnmodule.bean;

/**
 * 附近队友（queryHlyOnlineInfoByCircle.do 返回的数组元素）
 */
public class TeammateBean {
    private String user_id;
    private String real_name;
    private double user_lon;
    private double user_lat;
    private String user_tel;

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

    public double getUser_lon() {
        return user_lon;
    }

    public void setUser_lon(double user_lon) {
        this.user_lon = user_lon;
    }

    public double getUser_lat() {
        return user_lat;
    }

    public void setUser_lat(double user_lat) {
        this.user_lat = user_lat;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }
}
