package com.ralvodex.nativeLocation;

/**
 * 定位配置, initLocationConfig 可修改 (时间单位毫秒)
 */
public class Constance {
    // 持续定位回调间隔
    public static int locationInterval = 5000;
    // 单次定位超时
    public static int locationTimeout = 10000;
    // 持续定位通知栏标题和内容
    public static String notificationContentTitle = "定位服务";
    public static String notificationContentText = "正在后台定位";
}
