/*
 * Base class for receiving patrol card results such as location, battery, storage, patrol state,
 * logs, history, link state, firmware, report frequency, OTA progress and deletion outcome. Every
 * method has an empty body, so a subclass overrides only the events it needs.
 */
package com.zallabex.zmnmodule.patrolcards;

import com.zallabex.zmnmodule.patrolcards.bean.LocationBean;
import com.zallabex.zmnmodule.patrolcards.bean.LogBean;
import com.zallabex.zmnmodule.patrolcards.bean.PatrolCardsBean;

import java.util.List;

/**
 * Abstract with no abstract methods, so it is used through a subclass, often an anonymous one,
 * rather than instantiated directly.
 */
public abstract class PatrolCardsCallback {

    /**获取位置信息*/
    public void gainLocation(LocationBean locationBean){}
    /**获取电量信息*/
    public void gainElectricQuantity(int electricQuantity){}
    /**巡护状态设置结果返回*/
    public void patrolStateSetResult(int residualSpace,String message){}
    /**存储容量信息结果返回*/
    public void gainResidualSpace(int residualSpace,int totalSpace){}
    /**巡护状态信息*/
    public void gainPatrolState(boolean isPatrol, String patrolName){}
    /**巡护状态查询修改信息*/
    public void gainPatrolStateShow(boolean isPatrol, String patrolState){}
    /**位置信息下发返回类型信息*/
    public void gainLocationState(int type){}
    /**日志消息返回*/
    public void syncAllLog(List<LogBean> logs){}
    /**历史定位信息返回*/
    public void syncAllLocationSucceed(List<LocationBean> locations, boolean isPartServiceData){}
    /**蓝牙连接状态回调*/
    public void blueToothLinkResult(boolean link){}
    /**巡护卡固件版本信息回调*/
    public void gainFirmwareVersion(PatrolCardsBean patrolCardsBean){}
    /**获取位置上报频率回调*/
    public void gainLocationFrequency(int frequency){}
    /**设置位置上报频率回调*/
    public void frequencySetResult(boolean isSucceed){}
    /**下载固件进度条*/
    public void fotaProgress(String progress){}
    /**轨迹信息返回*/
    public void syncTrackAllLocationSucceed(List<LocationBean> locations, boolean isPartServiceData){}
    /**删除设备定位信息返回*/
    public void deleteRecordResult(boolean isSucceed){}



}
