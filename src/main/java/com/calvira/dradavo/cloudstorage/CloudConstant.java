package com.calvira.dradavo.cloudstorage;

/** Object storage (OBS) settings; the server's user configuration fills them after login. */
public class CloudConstant {

    /** true: attachments and logs go to OBS; false: to the app's server. */
    public static boolean enableobs = false;
    public static String ACCESSKEYID = "";
    public static String ACCESSKEYSECRET = "";
    public static String ENDPOINT = "";
    public static String OBSBUCKETNAME = "";
    public static String OBSFILEPATH = "";
    /** Bucket of the uploaded run logs. */
    public static String OBSHLYLOGNAME = "hly-log";
}
