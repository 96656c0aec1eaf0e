package com.zallabex.zmnmodule.bean;

/**
 * A built-in row of the function list (我的轨迹, 智能日志, 请假管理) rather than a configured business.
 */
public class BusinessStructEdit extends BusinessStruct {
}
