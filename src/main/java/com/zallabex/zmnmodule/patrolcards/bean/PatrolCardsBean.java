/*
 * Holds eight string readings for a patrol card, named VER, VBAT, STA, FREQ, DATA_FLASH,
 * LOG_FLASH, MODE and RTC, as plain fields with getters and setters. The constructor also writes
 * VER into the "patril_cards" shared preferences under the key "VER" when a context is given, so
 * the last constructed version stays available after the object is gone.
 */
package com.zallabex.zmnmodule.patrolcards.bean;

import android.content.Context;
import android.content.SharedPreferences;

public class PatrolCardsBean {

    /**
     * Each field starts as an empty string, but the constructor overwrites every one with its
     * argument, and that argument may be null.
     */
    private String VER = "";
    private String VBAT = "";
    private String STA = "";
    private String FREQ = "";
    private String DATA_FLASH = "";
    private String LOG_FLASH = "";
    private String MODE = "";
    private String RTC = "";

    /**
     * Passing a null context skips the preference write and only fills the fields. commit() writes
     * synchronously, so the calling thread waits until the value is on disk.
     */
    public PatrolCardsBean(Context context, String VER, String VBAT, String STA, String FREQ, String DATA_FLASH, String LOG_FLASH, String MODE, String RTC) {
        this.VER = VER;
        if (context!=null){
            SharedPreferences configXMLFile= context.getSharedPreferences("patril_cards", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=configXMLFile.edit();
            editor.putString("VER",VER).commit();
        }
        this.VBAT = VBAT;
        this.STA = STA;
        this.FREQ = FREQ;
        this.DATA_FLASH = DATA_FLASH;
        this.LOG_FLASH = LOG_FLASH;
        this.MODE = MODE;
        this.RTC = RTC;
    }


    public String getVER() {
        return VER;
    }

    /**
     * Changes only the field; the VER stored in preferences by the constructor stays as it was.
     */
    public void setVER(String VER) {
        this.VER = VER;
    }

    public String getVBAT() {
        return VBAT;
    }

    public void setVBAT(String VBAT) {
        this.VBAT = VBAT;
    }

    public String getSTA() {
        return STA;
    }

    public void setSTA(String STA) {
        this.STA = STA;
    }

    public String getFREQ() {
        return FREQ;
    }

    public void setFREQ(String FREQ) {
        this.FREQ = FREQ;
    }

    public String getDATA_FLASH() {
        return DATA_FLASH;
    }

    public void setDATA_FLASH(String DATA_FLASH) {
        this.DATA_FLASH = DATA_FLASH;
    }

    public String getLOG_FLASH() {
        return LOG_FLASH;
    }

    public void setLOG_FLASH(String LOG_FLASH) {
        this.LOG_FLASH = LOG_FLASH;
    }

    public String getMODE() {
        return MODE;
    }

    public void setMODE(String MODE) {
        this.MODE = MODE;
    }

    public String getRTC() {
        return RTC;
    }

    public void setRTC(String RTC) {
        this.RTC = RTC;
    }
}
