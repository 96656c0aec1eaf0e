package com.zallabex.zmnmodule.bean;

/**
 * 业务模板：业务标识与名称（TABLE_BUSINESS_TEMPLATE 的一行）
 */
public class BusinessTemplateBean {
    private String bnusinessKey;
    private String bnusinessName;

    public String getBnusinessKey() {
        return bnusinessKey;
    }

    public void setBnusinessKey(String bnusinessKey) {
        this.bnusinessKey = bnusinessKey;
    }

    public String getBnusinessName() {
        return bnusinessName;
    }

    public void setBnusinessName(String bnusinessName) {
        this.bnusinessName = bnusinessName;
    }
}
