/*
 * A service that only runs when started: onBind returns null, so clients cannot bind to it.
 */
package com.ralvodex.nativeLocation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保活定位的前台服务, nonKeepAlive 时停止
 */
public class ForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
