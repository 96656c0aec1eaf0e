package com.zallabex.zmnmodule.network.model;

import java.io.Serializable;

/**
 * 巡护卡绑定的队员信息
 */
public class TeamPersonnel implements Serializable {
    private String personId;
    private String name;
    private String phone;
    private String department;
    private String fileUrl;

    public TeamPersonnel(String personId, String name, String phone, String department, String fileUrl) {
        this.personId = personId;
        this.name = name;
        this.phone = phone;
        this.department = department;
        this.fileUrl = fileUrl;
    }

    public String getPersonId() {
        return personId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getDepartment() {
        return department;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
