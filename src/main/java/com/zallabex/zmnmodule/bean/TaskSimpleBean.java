package com.zallabex.zmnmodule.bean;

import java.io.Serializable;

/**
 * 一条任务（TABLE_TASK_CONTENT 的一行）：任务编号、名称、附件所属的 guid 和数据状态（3 待上传，2 已上传）
 */
public class TaskSimpleBean implements Serializable {
    private String taskId;
    private String taskName;
    private String mzguid;
    private String dataType;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getMzguid() {
        return mzguid;
    }

    public void setMzguid(String mzguid) {
        this.mzguid = mzguid;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
