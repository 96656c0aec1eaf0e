package com.zallabex.zmnmodule.bean;

/**
 * 业务结构：一类巡护业务（事件、日志等）的标识、名称、图标与颜色
 */
public class BusinessStruct {

    private String key;
    private String name;
    // 图标文件（相对程序根目录的路径）
    private String icon;
    // 渐变色 "c1,c2"
    private String color;
    // 表单模板 JSON（含 form_id）
    private String editview;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getEditview() {
        return editview;
    }

    public void setEditview(String editview) {
        this.editview = editview;
    }
}
