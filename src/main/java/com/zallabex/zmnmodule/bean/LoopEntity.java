package com.zallabex.zmnmodule.bean;

import java.util.List;

/**
 * Reply of the heartbeat / notice poll: {"status":"0","data":{"massage":[{content,time,sender,urgency}]}}
 * (status "9" asks for a new login).
 */
public class LoopEntity {
    private String status;
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Massage> massage;

        public List<Massage> getMassage() {
            return massage;
        }
    }

    public static class Massage {
        private String content;
        private String time;
        private String sender;
        private String urgency;

        public String getContent() {
            return content;
        }

        public String getTime() {
            return time;
        }

        public String getSender() {
            return sender;
        }

        public String getUrgency() {
            return urgency;
        }
    }
}
