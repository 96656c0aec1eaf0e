package com.zallabex.zmnmodule.bean;

/**
 * 通讯录的一项（getAddressList.do 返回的 data 数组元素）
 */
public class AddressBean {
    private String user_id;
    private String name;
    private String phone;
    private String department;
    private String position;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
