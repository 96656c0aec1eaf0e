package com.zallabex.zmnmodule.bean;

/**
 * 组织机构列表的一项
 */
public class ItemBean {
    private String department_bh;
    private String department_name;

    public String getDepartment_bh() {
        return department_bh;
    }

    public void setDepartment_bh(String department_bh) {
        this.department_bh = department_bh;
    }

    public String getDepartment_name() {
        return department_name;
    }

    public void setDepartment_name(String department_name) {
        this.department_name = department_name;
    }
}
