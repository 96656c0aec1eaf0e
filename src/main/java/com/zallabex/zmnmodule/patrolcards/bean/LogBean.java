package com.zallabex.zmnmodule.patrolcards.bean;

import java.nio.charset.StandardCharsets;

/**
 * One entry of the card's log: its type byte and its text.
 */
public class LogBean {

    private byte type;
    private byte[] body;

    public LogBean(byte type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    public String getMessage() {
        return type + ":" + new String(body, StandardCharsets.UTF_8);
    }
}
