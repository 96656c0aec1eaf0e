package com.zallabex.zmnmodule.bean;

/**
 * A notice received from the server: content, time ("yyyy-MM-dd HH:mm:ss"), sender, priority.
 */
public class XhNotice {
    private int uid = -1;
    private String msg_content;
    private String msg_time;
    private String sender;
    private int msg_priority;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public String getMsg_time() {
        return msg_time;
    }

    public void setMsg_time(String msg_time) {
        this.msg_time = msg_time;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getMsg_priority() {
        return msg_priority;
    }

    public void setMsg_priority(int msg_priority) {
        this.msg_priority = msg_priority;
    }
}
