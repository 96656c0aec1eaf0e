package com.zallabex.zmnmodule.bean;

/**
 * 事件的一张图片（本地路径）
 */
public class XhEventPicture {
    private String xh_event_picture_name;

    public String getXh_event_picture_name() {
        return xh_event_picture_name;
    }

    public void setXh_event_picture_name(String xh_event_picture_name) {
        this.xh_event_picture_name = xh_event_picture_name;
    }
}
