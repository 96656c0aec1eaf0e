package com.dradavo.update.grauscaleupdate.model;

/**
 * 更新检查结果
 */
public class UpdateResult {

    private boolean needUpdate;
    private String version;
    private String updateInfo;
    private String downloadAddress;
    private boolean forceUpdate;
    private String exinfo;

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    public void setDownloadAddress(String downloadAddress) {
        this.downloadAddress = downloadAddress;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setExinfo(String exinfo) {
        this.exinfo = exinfo;
    }
}
