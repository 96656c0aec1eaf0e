package com.zallabex.zmnmodule.bean;

/**
 * 业务数据的上传状态，存为 "a_b_c_action"：a 为上传结果（-1 未上传或失败，1 成功），
 * b、c 保留（-2），action 为待执行的操作（1 新增，2 删除，3 修改）
 */
public class BusinessStatus {
    private String addStatus = "-1";
    private String second = "-2";
    private String third = "-2";
    private String action = "1";

    public BusinessStatus() {
    }

    public BusinessStatus(String statusString) {
        parse(statusString);
    }

    void parse(String statusString) {
        if (statusString == null) {
            return;
        }
        String[] parts = statusString.split("_");
        if (parts.length == 4) {
            addStatus = parts[0];
            second = parts[1];
            third = parts[2];
            action = parts[3];
        }
    }

    /**
     * 设置待执行的操作（1 新增，3 修改），上传结果重置为未上传
     */
    public void setStatus(String action) {
        this.action = action;
        this.addStatus = "-1";
    }

    public String getStatus() {
        return getStatusString();
    }

    public void setAddStatus(String addStatus) {
        this.addStatus = addStatus;
    }

    public String getAddStatus() {
        return addStatus;
    }

    public String getCurrentAction() {
        return action;
    }

    public String getUploadStatus() {
        return getStatusString();
    }

    public String getStatusString() {
        return addStatus + "_" + second + "_" + third + "_" + action;
    }
}
