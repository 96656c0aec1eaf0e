/*
 * Keeps the Bluetooth connection flags, plus the bound card's MAC, display info, track id and OTA
 * details, in one object per usage mode. getBlueToothStateManage checks TrackCardUsageModeManage
 * on every call: mode 1 gets the personal instance, any other mode gets a separate team instance.
 * In personal mode the MAC and MAC info are cached in fields and stored in the "patril_cards"
 * SharedPreferences; in team mode they live only in memory. The track id is persisted in both
 * modes. Callers should fetch the instance on each use, because a mode switch changes which object
 * is returned.
 */
package com.zallabex.zmnmodule.patrolcards;

import android.content.Context;
import android.text.TextUtils;

import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.patrolcards.bean.PatrolCardsBean;

public class BlueToothStateManage {
    /**
     * Two lazily created instances: the first is for mode 1, the second for all other modes.
     * Neither field is volatile.
     */
    private static BlueToothStateManage mBlueToothStateManage;
    private static BlueToothStateManage mBlueToothStateManageTeam;
    /**蓝牙连接状态*/
    private boolean BlueToothLinkState = false;
    /**打开蓝牙手机端是否拒绝*/
    private boolean BlueToothOpenConsent = true;
    /**是否开启自动连接蓝牙管理*/
    private boolean isOpenAutoConnection = true;
    /**是否有蓝牙设备在系统中连接着*/
    private boolean isSystemConnectionRunning = false;
    /**系统连接是否是自动连接状态或蓝牙启动连接*/
    private boolean isAutoConnection = false;
    /**默认MAC*/
    private String blueToothMac = "";
    /**
     * Raw stored text; getBlueToothMacInfo formats it before returning it.
     */
    private String blueToothMacInfo = "";

    private String trackId = "";
    //二维码扫描绑定卡流程中不进行连接蓝牙操作
    private boolean isCodeConnectionAwait = false;
    //升级文件的名称
    private String otaFileName = "";
    private String newVersion = "";

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getOtaFileName() {
        return otaFileName;
    }

    public void setOtaFileName(String otaFileName) {
        this.otaFileName = otaFileName;
    }

    private PatrolCardsBean patrolCardsBean;

    public PatrolCardsBean getPatrolCardsBean() {
        return patrolCardsBean;
    }

    public void setPatrolCardsBean(PatrolCardsBean patrolCardsBean) {
        this.patrolCardsBean = patrolCardsBean;
    }

    /**
     * In personal mode an empty field is filled once from preferences; team mode never reads
     * preferences. The formatting is the same in both modes: empty stays empty, "----ABC" becomes
     * "ABC" (first four characters dropped), and "123" becomes "SN123".
     */
    public String getBlueToothMacInfo(Context activity) {
        if (TrackCardUsageModeManage.getInstance().getTrackCardUsageMode() == 1){
            if (TextUtils.isEmpty(blueToothMacInfo)){
                blueToothMacInfo = activity.getSharedPreferences("patril_cards",Context.MODE_PRIVATE).getString("bluetooth_macinfo","");
            }
            if (TextUtils.isEmpty(blueToothMacInfo)){
                return blueToothMacInfo;
            }else if (blueToothMacInfo.startsWith("----")){
                return blueToothMacInfo.substring(4,blueToothMacInfo.length());
            }else {
                return "SN"+blueToothMacInfo;
            }
        }else {
            if (TextUtils.isEmpty(blueToothMacInfo)){
                return blueToothMacInfo;
            }else if (blueToothMacInfo.startsWith("----")){
                return blueToothMacInfo.substring(4,blueToothMacInfo.length());
            }else {
                return "SN"+blueToothMacInfo;
            }
        }
    }

    /**
     * In personal mode the MAC is loaded from preferences only while the field is empty. In team
     * mode it stays "" until setBlueToothMac is called.
     */
    public String getBlueToothMac(Context activity) {
        if (TrackCardUsageModeManage.getInstance().getTrackCardUsageMode() == 1){
            if (TextUtils.isEmpty(blueToothMac)){
                blueToothMac = activity.getSharedPreferences("patril_cards",Context.MODE_PRIVATE).getString("bluetooth_mac","");
            }
            return blueToothMac;
        }else {
            return blueToothMac;
        }
    }

    /**
     * In personal mode nothing is written when the MAC equals the cached one, so new info for the
     * same MAC is dropped. Both keys are written with commit(), which blocks until saved. Team
     * mode just overwrites both fields.
     */
    public void setBlueToothMac(Context activity,String blueToothMac,String blueToothMacInfo) {
        if (TrackCardUsageModeManage.getInstance().getTrackCardUsageMode() == 1){
            if (!this.blueToothMac.equals(blueToothMac)){
                Logger.log(System.currentTimeMillis()+"蓝牙绑定卡："+blueToothMacInfo);
                activity.getSharedPreferences("patril_cards",Context.MODE_PRIVATE).edit().putString("bluetooth_mac",blueToothMac).commit();
                activity.getSharedPreferences("patril_cards",Context.MODE_PRIVATE).edit().putString("bluetooth_macinfo",blueToothMacInfo).commit();
                this.blueToothMac = blueToothMac;
                this.blueToothMacInfo = blueToothMacInfo;
            }
        }else {
            this.blueToothMac = blueToothMac;
            this.blueToothMacInfo = blueToothMacInfo;
        }
    }

    /**
     * Loaded lazily from preferences regardless of usage mode.
     */
    public String getTrackId(Context activity) {
        if (TextUtils.isEmpty(trackId)){
            trackId = activity.getSharedPreferences("patril_cards",Context.MODE_PRIVATE).getString("track_id","");
        }
        return trackId;
    }

    /**
     * The field is set before the synchronous commit, so it changes even if the write fails.
     */
    public void setTrackId(Context activity,String trackId) {
        this.trackId = trackId;
        activity.getSharedPreferences("patril_cards",Context.MODE_PRIVATE).edit().putString("track_id",trackId).commit();
    }

    public boolean isBlueToothLinkState() {
        return BlueToothLinkState;
    }

    /**
     * A successful link clears any earlier refusal, letting connectionBlueTooth call enable()
     * again later.
     */
    public void setBlueToothLinkState(boolean blueToothLinkState) {
        BlueToothLinkState = blueToothLinkState;
        if (BlueToothLinkState){
            BlueToothOpenConsent = true;
        }
    }

    public boolean isBlueToothOpenConsent() {
        return BlueToothOpenConsent;
    }

    public void setBlueToothOpenConsent(boolean blueToothOpenConsent) {
        BlueToothOpenConsent = blueToothOpenConsent;
    }

    public boolean isOpenAutoConnection() {
        return isOpenAutoConnection;
    }

    public void setOpenAutoConnection(boolean openAutoConnection) {
        isOpenAutoConnection = openAutoConnection;
    }

    public boolean isAutoConnection() {
        return isAutoConnection;
    }

    public void setAutoConnection(boolean autoConnection) {
        isAutoConnection = autoConnection;
    }

    public boolean isSystemConnectionRunning() {
        return isSystemConnectionRunning;
    }

    public void setSystemConnectionRunning(boolean systemConnectionRunning) {
        isSystemConnectionRunning = systemConnectionRunning;
    }

    /**
     * When the team instance is first created, it copies newVersion and otaFileName from the
     * personal instance if one exists. Later changes to either instance are not copied across.
     */
    public static BlueToothStateManage getBlueToothStateManage() {
        if (TrackCardUsageModeManage.getInstance().getTrackCardUsageMode() == 1){
            if (mBlueToothStateManage == null) {
                synchronized (BlueToothStateManage.class) {
                    if (mBlueToothStateManage == null) {
                        mBlueToothStateManage = new BlueToothStateManage();
                    }
                }
            }
            return mBlueToothStateManage;
        }else {
            if (mBlueToothStateManageTeam == null) {
                synchronized (BlueToothStateManage.class) {
                    if (mBlueToothStateManageTeam == null) {
                        mBlueToothStateManageTeam = new BlueToothStateManage();
                        if (mBlueToothStateManage != null){
                            mBlueToothStateManageTeam.setNewVersion(mBlueToothStateManage.getNewVersion());
                            mBlueToothStateManageTeam.setOtaFileName(mBlueToothStateManage.getOtaFileName());
                        }
                    }
                }
            }
            return mBlueToothStateManageTeam;
        }
    }

    public boolean isCodeConnectionAwait() {
        return isCodeConnectionAwait;
    }

    /**
     * Set while a QR binding waits for a running connection to end; connectionBlueTooth returns -4
     * while it is true.
     */
    public void setCodeConnectionAwait(boolean codeConnectionAwait) {
        isCodeConnectionAwait = codeConnectionAwait;
    }
}
