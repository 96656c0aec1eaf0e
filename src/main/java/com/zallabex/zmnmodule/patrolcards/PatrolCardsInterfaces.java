/*
 * Contract for working with a patrol card: register callbacks, connect, bind or disconnect, query
 * or set state such as battery, storage, patrol state and location frequency, sync or delete
 * stored logs and locations, and upgrade firmware. Its registration methods take
 * PatrolCardsCallback or PatrolCardsSyncCallback objects, whose methods carry matching result
 * types such as battery level, location lists or a firmware bean. Many operations return a boolean
 * or nothing, so any detailed result has to come back through those callbacks.
 */
package com.zallabex.zmnmodule.patrolcards;

import android.content.Context;
import android.widget.ProgressBar;

import com.zallabex.zmnmodule.bluetooth.TopDeviceManage;
import com.zallabex.zmnmodule.patrolcards.bean.BlueToothBean;
import com.zallabex.zmnmodule.view.CircleProgressView;

/**
 * The two connectBluetooth overloads match the calls BlueToothManage makes: one reconnects using
 * stored state, the other binds a discovered device.
 */
public interface PatrolCardsInterfaces {
    /**
     * 设置接口回调
     * @param callback
     */
    void setPatrilCardsCallBack(PatrolCardsCallback callback, Context context);

    /**
     * 查询巡护卡电量信息
     */
    void getElectricQuantity();

    /**
     * 查询巡护卡存储容量信息
     */
    boolean getResidualSpace();

    /**
     * 查询巡护卡巡护状态
     */
    boolean getQueryState(boolean start);

    /**
     * 设置巡护卡巡护状态
     */
    boolean setQueryState(boolean start);

    /**
     *  设置转发位置信息的频率
     */
    boolean setLocationFrequency(int second);
    /**
     *  查询转发位置信息的频率
     */
    boolean getLocationFrequency();

    /**
     * 巡护卡状态回调
     * @param patrilCardsCallback
     */
    void setBlueToothStataCallBack(PatrolCardsCallback patrilCardsCallback);

    /**
     * 巡护卡Ota回调
     * @param patrilCardsCallback
     */
    void setBlueToothOtaCallBack(PatrolCardsCallback patrilCardsCallback);
    /**
     * Takes the narrower callback type, which has only the track-location sync method.
     */
    void setPatrolCardsSyncCallback(PatrolCardsSyncCallback patrilCardsCallback);

    /**
     * 查询巡护卡之前存储信息
     */
    boolean getAllLog();

    /**
     * 查询巡护卡之前定位信息
     */
    boolean getAllLocationInfo(CircleProgressView circleProgressView);

    /**
     * 删除巡护卡之前存储信息
     */
    boolean deleteAllLog();

    /**
     * 删除巡护卡之前定位信息
     */
    boolean deleteAllLocationInfo();

    /**
     * 查询当前巡护卡状态
     */
    void getCurrentLocationState();

    /**
     *  开启位置更新监听
     */
    boolean openLocationListener();

    /**
     * 恢复巡护流程：重新接收巡护卡下发的实时定位
     */
    boolean resumePatrol();

    /**
     * 连接后是否自动同步巡护卡记录
     */
    void setAutoSync(boolean autoSync);

    /**
     * 请求同步巡护卡记录（重新开启自动同步）
     */
    void requestSync();

    /**
     * 巡护卡连接
     * @param content
     */
    void connectBluetooth(Context content);

    /**
     * 绑定巡护卡
     * @param context
     * @param blueToothBean
     */
    void connectBluetooth(Context context, BlueToothBean blueToothBean);

    /**
     * 巡护卡连接断开
     */
    void connectClose();

    /**
     * 关闭蓝牙
     */
    void stopBlueTooth();

    /**
     * 巡护卡固件升级
     */
    boolean patrilCardsFota(byte[] data, String fileVersion);

    /**
     * Returns nothing, so version details can reach the caller only indirectly, for instance
     * through PatrolCardsCallback.gainFirmwareVersion.
     */
    void getFirmwareVersion();

    boolean verificationPatrolCardsTime();

    /**
     * 上报巡护卡下发的轨迹点
     * @param trackCode
     * @param circleProgressView
     * @return
     */
    boolean getTrackAllLocationInfo(String trackCode, ProgressBar circleProgressView);

    /**
     * Takes a listener type declared in TopDeviceManage rather than a PatrolCardsCallback.
     */
    boolean setConnectChangedListener(TopDeviceManage.RTKConnectChangedListener listener);
}
