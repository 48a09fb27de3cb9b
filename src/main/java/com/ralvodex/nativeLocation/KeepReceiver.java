/*
 * On each broadcast, gets the LocationUtils instance through init() and starts continuous location
 * with no callback, reusing that instance's own mNotification.
 */
package com.ralvodex.nativeLocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 保活广播接收器: 每次收到系统广播时重新开启持续定位 (2 秒内的重复触发由 LocationUtils 忽略)
 */
public class KeepReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationUtils locationUtils = LocationUtils.init();
        locationUtils.startContinuousLocation(null, locationUtils.mNotification);
    }
}
