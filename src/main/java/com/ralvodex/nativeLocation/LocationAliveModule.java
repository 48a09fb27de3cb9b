/*
 * Exposes location features to uni-app JavaScript: one-shot fixes, continuous updating with an
 * optional notification, a keep-alive mode driven by a broadcast receiver plus a timer, and
 * coordinate conversions. Each entry point records its mode in shared flags and callbacks, checks
 * permissions and either starts work through LocationUtils.init() or requests permission and
 * returns. onRequestPermissionsResult reads those same flags to resume whichever path was waiting.
 * While any timer runs, it pushes the latest, network and GPS locations to a JS callback every
 * Constance.locationInterval milliseconds, until stopUpdatingLocation or nonKeepAlive cancels it.
 */
package com.ralvodex.nativeLocation;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keep-alive mode is active exactly while aliveCallback is non-null, and continuous updating while
 * isUpdateLocation is true; keepAlive and startUpdatingLocation check these so the two modes
 * exclude each other, each reporting conflictCode.
 */
public class LocationAliveModule extends UniModule {

    /**
     * Set by keepAlive and cleared only by nonKeepAlive; while set, startOnceLocation and
     * startUpdatingLocation answer with the cached locations and stopUpdatingLocation does
     * nothing.
     */
    UniJSCallback aliveCallback;
    /**
     * Kept so a continuous-location start deferred by a permission request can attach its timer to
     * the caller's callback once permission arrives.
     */
    UniJSCallback updateCallback;
    /**
     * Null means no periodic report is running; every start path checks it so at most one Timer
     * exists per module.
     */
    Timer timer;
    /**
     * 子线程的任务
     */
    TimerTask timerTask;
    /**
     * Request codes let onRequestPermissionsResult tell a fine-location result from a
     * background-location result.
     */
    final int REQUEST_CODE = 22222;
    final int BACKGROUND_REQUEST_CODE = 33333;
    /**
     * The three flags record which request is waiting on a permission result;
     * onRequestPermissionsResult tests isOnceLocation first, then isUpdateLocation, and otherwise
     * takes the keep-alive path.
     */
    Boolean enableBackgroundLocation = false;
    Boolean isOnceLocation = false;
    Boolean isUpdateLocation = false;
    UniJSCallback onceCallback;
    /**
     * 定位模式, 默认为 1
     */
    int onceLocationMode = 1;
    /**
     * Returned as "code" whenever a request collides with the mode already running.
     */
    final String conflictCode = "222";
    private NotificationManager notificationManager = null;
    /**
     * Ensures the notification channel is created only once per module instance.
     */
    boolean isCreateChannel = false;
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    /**
     * Held so it can be unregistered by nonKeepAlive or replaced by a later addAliveReceiver.
     */
    private KeepReceiver keepReceiver;

    /**
     * 读取定位配置: 定位间隔和超时(秒), 通知栏标题和内容
     */
    @UniJSMethod(uiThread = true)
    public void initLocationConfig(JSONObject context) {
        // Interval and timeout arrive in seconds and are stored in milliseconds, e.g.
        // locationInterval 5 becomes 5000. Missing keys leave the earlier value; an exception
        // stops further keys but keeps those already applied. A running timer keeps the period it
        // was scheduled with.
        try{
            if(context != null){
                if (context.containsKey("locationInterval")) {
                    Constance.locationInterval = context.getIntValue("locationInterval")*1000;
                }
                if (context.containsKey("locationTimeout")) {
                    Constance.locationTimeout = context.getIntValue("locationTimeout")*1000;
                }
                if (context.containsKey("notificationContentTitle")) {
                    Constance.notificationContentTitle = context.getString("notificationContentTitle");
                }
                if (context.containsKey("notificationContentText")) {
                    Constance.notificationContentText = context.getString("notificationContentText");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Always uses location mode 1; while keep-alive is active it returns the cached keep-alive
     * locations instead of a new fix.
     */
    @UniJSMethod(uiThread = true)
    public void startOnceLocation(UniJSCallback callback) {
        // 保活已经开启了, 就直接返回
        if (aliveCallback != null) {
            if (callback != null) {
                JSONObject error = logicalConflictParamAfterAlive();
                callback.invoke(error);
            }
            return;
        }
        // Recorded before the permission check so that, if permission is requested,
        // onRequestPermissionsResult can replay the fix with the same mode and callback.
        isOnceLocation = true;
        onceLocationMode = 1;
        onceCallback = callback;
        Activity context = (Activity) mUniSDKInstance.getContext();
        LocationUtils.init().setAliveActivity(context);
        boolean isLocationPermission = isLocationPermissionGranted(context);
        if (isLocationPermission) {
            LocationUtils.init().startOnceLocation(context, 1, callback);
        } else {
            openLocationPermission(context);
        }
    }

    /**
     * 单次定位
     */
    @UniJSMethod(uiThread = true)
    public void startLocationAtatime(int locationMode, UniJSCallback callback) {
        // Unlike startOnceLocation, this has no aliveCallback check and accepts the caller's
        // location mode.
        isOnceLocation = true;
        onceLocationMode = locationMode;
        onceCallback = callback;
        Activity context = (Activity) mUniSDKInstance.getContext();
        LocationUtils.init().setAliveActivity(context);

        boolean isLocationPermission = isLocationPermissionGranted(context);
        if (isLocationPermission) {
            LocationUtils.init().startOnceLocation(context, locationMode, callback);
        } else {
            openLocationPermission(context);
        }
    }


    /**
     * 开启持续定位, 未授予定位权限时先申请权限
     * enableBackground 为 true 时还需要后台定位权限
     */
    @UniJSMethod(uiThread = true)
    public void startUpdatingLocation(Boolean enableBackground, UniJSCallback callback) {
        // While keep-alive is active the caller gets the conflict object with cached locations
        // instead of a second stream.
        if (aliveCallback != null) {
            if (callback != null) {
                JSONObject error = logicalConflictParamAfterAlive();
                callback.invoke(error);
            }
            return;
        }
        // Stored before the checks below because, if a permission is requested,
        // onRequestPermissionsResult decides from these fields whether background permission is
        // still needed and which callback gets the timer.
        enableBackgroundLocation = enableBackground;
        isOnceLocation = false;
        isUpdateLocation = true;
        updateCallback = callback;
        Activity context = (Activity) mUniSDKInstance.getContext();
        LocationUtils.init().setAliveActivity(context);

        boolean isLocationPermission = isLocationPermissionGranted(context);
        // Fine location is requested first; background location is asked for only after that is
        // granted and only when enableBackground is true, since each request returns and the
        // result handler continues the chain.
        if (!isLocationPermission) {
            openLocationPermission(context);
            return;
        }
        // 检查是否授予了后台定位的权限
        if (enableBackground) {
            boolean isBackground = isBackgroundPermissionGranted(context);
            if (!isBackground) {
                openBackgroundPermission(context);
                return;
            }
        }
        LocationUtils.init().startUpdatingLocation(context,buildNotification());
        // If a timer already runs, the new callback receives no ticks; the earlier callback keeps
        // them.
        if (timer == null) {
            startTimer(callback);
        }
    }


    /**
     * 停止持续定位
     * stopUpdatingLocation
     */
    @UniJSMethod(uiThread = true)
    public void stopUpdatingLocation() {
        // Returns early while keep-alive is active, so continuous location started by keepAlive
        // can only be stopped through nonKeepAlive.
        if (aliveCallback != null) {
            return;
        }
        LocationUtils.init().stopLocation();
        enableBackgroundLocation = false;

        // Clearing the flags and callbacks means a permission result arriving later will not
        // restart anything.
        isOnceLocation = false;
        isUpdateLocation = false;
        onceCallback = null;
        updateCallback = null;
        stopTimer();
    }

    /**
     * 添加保活回调
     * - 定时任务
     * - 广播(时间变化/解锁/网络变化等)
     */
    @UniJSMethod(uiThread = true)
    public void keepAlive(UniJSCallback callback) {
        // Keep-alive is refused while continuous updating runs; the caller gets conflictCode and
        // no state changes.
        if (isUpdateLocation) {
            JSONObject error = new JSONObject();
            error.put("code", conflictCode);
            error.put("errMsg", "持续定位下, 不能再保活定位");
            if (callback != null) {
                callback.invoke(error);
            }
            return;
        }
        if (mUniSDKInstance==null)return;
        isOnceLocation = false;
        aliveCallback = callback;
        Activity context = (Activity) mUniSDKInstance.getContext();
        // Keep-alive is switched on in LocationUtils before the permission checks, so it is
        // already set when a permission request defers the rest to onRequestPermissionsResult.
        LocationUtils.init().keepAliveLocation(true);
        LocationUtils.init().setAliveActivity(context);
        boolean isLocationPermission = isLocationPermissionGranted(context);
        if (!isLocationPermission) {
            openLocationPermission(context);
            return;
        }

        // Keep-alive always needs background permission, whatever the caller asks; below Android
        // 10 the check passes at once.
        boolean isBackground = isBackgroundPermissionGranted(context);
        if (!isBackground) {
            openBackgroundPermission(context);
            return;
        }
        addAliveReceiver(callback);
    }

    /**
     * 不保活
     */
    @UniJSMethod(uiThread = true)
    public void nonKeepAlive() {
        // aliveCallback is cleared before stopUpdatingLocation is called, otherwise its early
        // return would skip stopping location and the timer.
        if (mUniSDKInstance!=null) {
            aliveCallback = null;
            LocationUtils.init().keepAliveLocation(false);
            this.stopUpdatingLocation();
            Activity context = (Activity) mUniSDKInstance.getContext();
            Intent intent = new Intent(context, ForegroundService.class);
            // Stops ForegroundService in case it was started by the location updates.
            context.stopService(intent);
            if (keepReceiver != null) {
                context.unregisterReceiver(keepReceiver);
            }
            keepReceiver = null;
        }
        // Runs even when mUniSDKInstance is null, so the timer is cancelled in every case.
        stopTimer();
    }


    //注册保活广播接收器并启动定时任务
    public void addAliveReceiver(UniJSCallback callback) {
        // Called when both permissions are held, directly from keepAlive or from
        // onRequestPermissionsResult.
        Activity context = (Activity) mUniSDKInstance.getContext();
        // A receiver from an earlier keepAlive is replaced, not left registered.
        if (keepReceiver != null) {
            context.unregisterReceiver(keepReceiver);
        }
        keepReceiver = new KeepReceiver();
        IntentFilter filter = new IntentFilter();
        //系统时间更改
        filter.addAction("android.intent.action.TIME_SET");
        //系统日期改变
        filter.addAction("android.intent.action.DATE_CHANGED");
        //系统每分钟发送一次这条广播
        filter.addAction("android.intent.action.TIME_TICK");
        //系统模式变化（静音，震动等等）
        filter.addAction("android.media.RINGER_MODE_CHANGED");
        //解锁屏的时候
        filter.addAction("android.intent.action.USER_PRESENT");
        //开机完成
        filter.addAction("android.intent.action.BOOT_COMPLETED");
        //网络改变
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        //启动器类别
        filter.addAction("android.intent.category.LAUNCHER");
        try{
            // Registration failures are only printed, so the timer below still starts and keeps
            // reporting even without the receiver.
            context.registerReceiver(keepReceiver, filter, Context.RECEIVER_EXPORTED);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The keep-alive callback drives the timer only when no timer exists yet.
        if (timer == null) {
            startTimer(callback);
        }
    }


    /**
     * Callable from JS synchronously; a null activity falls back to the module's context, which
     * must then be an Activity.
     */
    @UniJSMethod(uiThread = false)
    public Boolean isLocationPermissionGranted(Activity mActivity) {
        if (mActivity == null) {
            mActivity = (Activity) mUniSDKInstance.getContext();
        }
        int checkFlag = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        return checkFlag == PackageManager.PERMISSION_GRANTED;
    }


    @UniJSMethod(uiThread = false)
    public Boolean isBackgroundPermissionGranted(Activity mActivity) {
        if (mActivity == null) {
            mActivity = (Activity) mUniSDKInstance.getContext();
        }
        // ACCESS_BACKGROUND_LOCATION exists only from Android 10 (Q); on older versions foreground
        // permission covers background use, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int status = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (status != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer arrives asynchronously in onRequestPermissionsResult with REQUEST_CODE; callers
     * return right after calling this.
     */
    public void openLocationPermission(Activity mActivity) {
        String[] requestPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        //动态申请权限
        PermissionControler.requestPermissions(mActivity, requestPermissions, REQUEST_CODE);
    }

    /**
     * Answered in onRequestPermissionsResult with BACKGROUND_REQUEST_CODE.
     */
    public void openBackgroundPermission(Activity mActivity) {
        String[] requestPermission = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        //动态申请权限
        PermissionControler.requestPermissions(mActivity, requestPermission, BACKGROUND_REQUEST_CODE);
    }

    /**
     * Each tick runs on the Timer's own background thread, reads three locations from
     * LocationUtils, wraps each with paramWithLocation and sends them with top-level code -1 (an
     * integer) via invokeAndKeepAlive, which keeps the JS callback usable for repeated calls. A
     * missing location appears as its own "111" entry rather than stopping the tick.
     */
    private void startTimer(UniJSCallback callback) {
        if (this.timer == null) {
            this.timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Location latestLoc = LocationUtils.init().getLatestLocation();
                    Location networkLoc = LocationUtils.init().getNetworkLocation();
                    Location gpsLoc = LocationUtils.init().getGpsLocation();
                    JSONObject res = new JSONObject();
                    JSONObject latestObject = paramWithLocation(latestLoc);
                    JSONObject networkObject = paramWithLocation(networkLoc);
                    JSONObject gpsLocObject = paramWithLocation(gpsLoc);
                    res.put("location",latestObject);
                    res.put("network",networkObject);
                    res.put("gps",gpsLocObject);
                    res.put("code",-1);
                    if (callback != null) {
                        callback.invokeAndKeepAlive(res);
                    }

                }
            };
            //开始时延迟 1s 执行, 之后按 Constance.locationInterval 更新坐标
            this.timer.schedule(timerTask, 1000, Constance.locationInterval);
        }
    }


    /**
     * A cancelled Timer cannot be scheduled again, so both references are nulled and startTimer
     * builds a fresh Timer next time.
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }


    /**
     * Success is marked by the string "-1" with latitude, longitude and altitude; a null location
     * yields "111" with an error message, so callers always receive an object.
     */
    private JSONObject paramWithLocation(Location location) {
        JSONObject res = new JSONObject();
        if (location != null) {
            res.put("code", "-1");
            res.put("latitude", location.getLatitude());
            res.put("longitude", location.getLongitude());
            res.put("altitude", location.getAltitude());
        } else {
            res.put("code", "111");
            res.put("errMsg", "定位失败");
        }
        return res;
    }


    /**
     * Builds the reply for requests refused because keep-alive is running: conflictCode plus the
     * same three location entries the timer sends, letting the caller use the cached keep-alive
     * data.
     */
    private JSONObject logicalConflictParamAfterAlive() {
        JSONObject error = new JSONObject();
        error.put("code", conflictCode);
        error.put("errMsg", "进程已启动保活定位, 无需再次定位, 返回保活里最新一次的定位信息");
        Location latestLoc = LocationUtils.init().getLatestLocation();

        Location networkLoc = LocationUtils.init().getNetworkLocation();
        // Reads the gpsLocation field directly rather than through getGpsLocation as the timer
        // does.
        Location gpsLoc = LocationUtils.init().gpsLocation;
        JSONObject latestObject = paramWithLocation(latestLoc);
        JSONObject networkObject = paramWithLocation(networkLoc);
        JSONObject gpsLocObject = paramWithLocation(gpsLoc);
        error.put("location",latestObject);
        error.put("network",networkObject);
        error.put("gps",gpsLocObject);
        return error;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject wgs84ToGcj02(Double lat,Double lon) {
        // Each converter passes the pair to the matching GpsUtils routine and maps element 0 to
        // latitude and element 1 to longitude; the five conversions below share this shape.
        double[] res = GpsUtils.wgs84_gcj02(lat,lon);
        JSONObject result = new JSONObject();
        result.put("latitude",res[0]);
        result.put("longitude",res[1]);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject bd09ToGcj02(Double lat,Double lon) {
        double[] res = GpsUtils.bd09_gcj02(lat,lon);
        JSONObject result = new JSONObject();
        result.put("latitude",res[0]);
        result.put("longitude",res[1]);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject gcj02ToBd09(Double lat,Double lon) {
        double[] res = GpsUtils.gcj02_bd09(lat,lon);
        JSONObject result = new JSONObject();
        result.put("latitude",res[0]);
        result.put("longitude",res[1]);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject wgs84ToBd09(Double lat,Double lon) {
        double[] res = GpsUtils.wgs84_bd09(lat,lon);
        JSONObject result = new JSONObject();
        result.put("latitude",res[0]);
        result.put("longitude",res[1]);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject bd09ToWgs84(Double lat,Double lon) {
        double[] res = GpsUtils.bd09_wgs84(lat,lon);
        JSONObject result = new JSONObject();
        result.put("latitude",res[0]);
        result.put("longitude",res[1]);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject gcj02ToWgs84(Double lat,Double lon) {
        // Uses the GpsUtils variant named gcj02_wgs84_2.
        double[] res = GpsUtils.gcj02_wgs84_2(lat,lon);
        JSONObject result = new JSONObject();
        result.put("latitude",res[0]);
        result.put("longitude",res[1]);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public double calculateLineDistance(Double pointLat1,Double pointLon1, Double pointLat2,Double pointLon2) {
        // Scales GpsUtils.getDistance1 by 1000, so a result of 1.5 is returned as 1500.0.
        double res = GpsUtils.getDistance1(pointLat1,pointLon1,pointLat2,pointLon2)*1000;
        return res;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each permission in the result is paired with its grant by index; only a granted
        // fine-location entry resumes work, and denials leave the recorded request pending.
        if (requestCode == REQUEST_CODE) {
            for (int i=0; i<permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
                    Activity context = (Activity) mUniSDKInstance.getContext();
                    // Pending work is resumed in priority order: a one-shot fix, then continuous
                    // updating, otherwise keep-alive setup with the stored aliveCallback.
                    if (isOnceLocation) {
                        LocationUtils.init().startOnceLocation(context,onceLocationMode,onceCallback);
                    }else if(isUpdateLocation){
                        // With background requested but not yet held, this chains to the
                        // background request, and the second result branch finishes the start.
                        if (enableBackgroundLocation) {
                            boolean isBackground = this.isBackgroundPermissionGranted(context);
                            if (!isBackground) {
                                this.openBackgroundPermission(context);
                            } else {
                                LocationUtils.init().startUpdatingLocation(context,buildNotification());
                                if (timer == null){
                                    startTimer(updateCallback);
                                }
                            }
                        } else {
                            LocationUtils.init().startUpdatingLocation(context,buildNotification());
                            if (timer == null){
                                startTimer(updateCallback);
                            }
                        }
                    }else{
                        addAliveReceiver(aliveCallback);
                    }
                }
            }
        }else if(BACKGROUND_REQUEST_CODE == requestCode){
            // A granted background permission finishes either continuous updating or keep-alive,
            // depending on isUpdateLocation.
            for (int i=0; i<permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
                    if (isUpdateLocation){
                        Activity context = (Activity) mUniSDKInstance.getContext();
                        LocationUtils.init().startUpdatingLocation(context,buildNotification());
                        if (timer == null) {
                            startTimer(updateCallback);
                        }
                    }else{
                        addAliveReceiver(aliveCallback);
                    }
                }
            }

        }

        // The base handler is called for every request code, including the two handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the notification handed to LocationUtils for continuous updating; title and text come
     * from Constance, so initLocationConfig must run first for custom text to appear.
     */
    private Notification buildNotification() {
        Activity context = (Activity) mUniSDKInstance.getContext();
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Notification notification = null;
        // The app's package name serves as channel id, so every notification built here shares one
        // channel.
        String NOTIFICATION_CHANNEL_ID = context.getPackageName();
        if (!isCreateChannel) {
            // NotificationChannel needs Android 8.0 (API 26) or later.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
            isCreateChannel = true;
        }
        Context applicationContext = ReflectUtils.getApplicationContext();
        // Built with the application context taken from ReflectUtils, while the channel was
        // created through the activity's NotificationManager.
        Notification.Builder builder = new Notification.Builder(applicationContext, NOTIFICATION_CHANNEL_ID);
        builder.setAutoCancel(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(Constance.notificationContentTitle)
                .setContentText(Constance.notificationContentText)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_LOW);

        notification = builder.build();
        return notification;
    }
}
