/*
 * Wraps the Android LocationManager in one shared instance that serves two independent flows, each
 * with its own manager, listener, criteria and timestamps. The continuous flow registers one
 * listener with the network and GPS providers. That listener caches the newest fix of each kind in
 * networkLocation and gpsLocation, and a notification is posted while it runs. The one-shot flow
 * registers a single provider and sends a JSON result to the stored UniJSCallback, either on its
 * first fix or when countDownTimer finishes. Calls that pass a null Activity, and
 * isNetworkAvailable, fall back to mActivity, so setAliveActivity must come before them.
 */
package com.ralvodex.nativeLocation;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class LocationUtils {
    private Criteria criteria; // 标准
    /**
     * Written only by the continuous listener and read by getLatestLocation; stopLocation leaves
     * this one in place.
     */
    Location networkLocation; // 网络位置信息
    /**
     * Holds every fix whose provider is not the network provider; stopLocation resets it to null.
     */
    Location gpsLocation; // GPS位置信息
    static LocationUtils locationUtils;

    /**
     * Lazy double-checked creation: every caller shares one instance, so the continuous and
     * one-shot state below is shared across the process.
     */
    public static LocationUtils init() {//单例
        if (locationUtils == null) {
            synchronized (LocationUtils.class) {
                if (locationUtils == null) {
                    locationUtils = new LocationUtils();
                }
            }
        }
        return locationUtils;
    }

    private static final String TAG = "LocationUtils";
    //是否常驻定位
    private Boolean isAliveLocation = false;
    //常驻定位使用的activity
    private Activity mActivity;
    //是否开始定位
    private Boolean isUpdateLocation = false;
    //定位通知id
    private static final int LOCATION_NOTIFACATION_ID = 2023;
    //保存一次定位的回调方法
    private UniJSCallback onceCallback;
    Notification mNotification;
    // 位置监听器
    LocationListener mLocationListener;
    LocationListener onceLocationListener;
    //位置更新最小时间间隔
    int minTime = 0;
    // 定义位置管理类
    private LocationManager locationManager;
    private LocationManager onceLocationManager;
    // 定义连接性管理类
    ConnectivityManager connectivityManager;

    /**
     * Refreshed on each accepted continuous start; the one-shot flow uses locals of the same names
     * and never changes these.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    private NotificationManager notificationManager = null;
    /**
     * Time of the last accepted continuous start, used for the 2000 ms repeat guard; 0 lets the
     * next start through.
     */
    private long startLastTime = 0;
    private Criteria onceCriteria;
    private NotificationManager onceNotificationManager = null;
    private long startOnceLastTime = 0;
    /**
     * Time the continuous listener last handled a fix, used for its 300 ms throttle.
     */
    private long lastTime = 0;
    /**
     * Same 300 ms throttle for the one-shot listener; it is never reset between requests.
     */
    private long onceLastTime = 0;

    /**
     * 是否常驻定位,默认false(常驻定位时获取缓存位置信息)
     *
     * @param isAliveLocation
     */
    public void keepAliveLocation(Boolean isAliveLocation) {
        this.isAliveLocation = isAliveLocation;
        if (isAliveLocation) {
            stopLocation();
        }
    }


    /**
     * 设置保活定位的activity
     */
    public void setAliveActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * 一次定位
     *
     * @param onceCallback
     */
    public void startOnceLocation(Activity activity, int locationType, UniJSCallback onceCallback) {
        // Stored before the request starts so a fix arriving during registration finds it. The
        // timer is started even when the request is ignored by the 2000 ms guard, and it reports a
        // timeout if the callback is still set when it ends.
        this.onceCallback = onceCallback;
        startLocationAtATime(activity, locationType);
        countDownTimer.start();
    }

    /**
     * 开始连续定位,更新时记录gpsLocation和networkLocation
     *
     * @param mNotification
     */
    public void startUpdatingLocation(Activity activity, Notification mNotification) {
        this.mNotification = mNotification;
        // Set before starting so the listener's rescheduling check sees an active session.
        isUpdateLocation = true;

        startContinuousLocation(activity, mNotification);
    }


    /**
     * 停止定位
     */
    public void stopLocation() {
        // While keep-alive is on, this returns without unregistering anything, so updates and the
        // notification continue.
        if (!isAliveLocation) {
            if (locationManager != null) {
                if (mLocationListener != null) {
                    locationManager.removeUpdates(mLocationListener);
                }
                // locationManager is nulled so the next start fetches it again; mLocationListener
                // is kept and reused, and networkLocation stays available. A pending one-shot
                // request is left to its own flow, and a restart is accepted at once.
                locationManager = null;
                criteria = null;
                isUpdateLocation = false;
                gpsLocation = null;
                startLastTime = 0;
                // Only set once a start has posted the notification, so an earlier stop has
                // nothing to cancel.
                if (notificationManager != null) {
                    notificationManager.cancel(LOCATION_NOTIFACATION_ID);
                }
            }
        }
    }


    /**
     * 停止一次定位
     */
    public void stopOnceLocation() {
        // Cleared even when no manager exists, so a running timeout reports nothing. A request
        // that has ended no longer holds off the next one.
        onceCallback = null;
        startOnceLastTime = 0;
        if (onceLocationManager != null) {
            if (onceLocationListener != null) {
                onceLocationManager.removeUpdates(onceLocationListener);
            }
            onceLocationManager = null;
            onceCriteria = null;
            // Dropped so the next one-shot start builds a fresh listener.
            onceLocationListener = null;
        }
    }


    /**
     * 获取最新的位置信息,目前只做优先获取gps
     *
     * @return
     */
    public Location getLatestLocation() {
        // With no GPS fix yet, the network fix is returned as is, which may itself be null.
        if (null == gpsLocation) {
            return networkLocation;
        }

        // Age of the GPS fix in ms, measured from the fix time to the wall clock.
        long cha = System.currentTimeMillis() - gpsLocation.getTime();

        //如果GPS间隔太长，尝试获取NetWork定位（如果NetWork存在）
        if (Constance.locationInterval <= cha && 5000 <= cha) {
            // A stale GPS fix is never returned: the network fix if a network is up, otherwise
            // null.
            if (isNetworkAvailable()) {
                return networkLocation;
            } else {
                return null;
            }
        } else {
            return gpsLocation;
        }

    }

    /**
     * 网络定位到的位置信息
     *
     * @return 网络定位位置
     */
    public Location getNetworkLocation() {
        return networkLocation;
    }


    /**
     * GPS定位到的位置信息
     *
     * @return GPS定位位置
     */
    public Location getGpsLocation() {
        return gpsLocation;
    }


    /**
     * 网络可用性判断
     *
     * @return WIFI或移动网络可用时为true
     */
    public Boolean isNetworkAvailable() {
        if (null == connectivityManager) {
            // Needs mActivity from setAliveActivity on the first call; the manager is then cached.
            connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            // Only Wi-Fi and mobile count; an active network of any other type gives false.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
            return false;
        }
    }


    /**
     * 判断定位服务是否开启
     *
     * @return true 表示开启
     */
    public boolean isLocServiceEnable(Activity activity) {
        if (locationManager == null) {
            // Side effect: the continuous manager is created here and kept for later starts.
            initLocationManager(activity);
        }
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 定位方式gps,网络和被动，标准
     *
     * @param activity
     */
    public void initLocationManager(Activity activity) {
        // 定位方式gps,网络和被动，标准
        if (locationManager == null) {
            // Runs only when no manager exists; the altitude-required criteria only feeds the
            // best-provider log line.
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // 定位方式gps,网络和被动，标准
            criteria = new Criteria();
            criteria.setAltitudeRequired(true);
        }
    }


    /**
     * 一次定位管理初始化
     *
     * @param activity
     */
    public void initOnceLocationManager(Activity activity) {
        // 定位方式gps,网络和被动，标准
        if (onceLocationManager == null) {
            // A separate manager for one-shot requests, so removing its listener never touches the
            // continuous listener.
            onceLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // 定位方式gps,网络和被动，标准
            onceCriteria = new Criteria();
            onceCriteria.setAltitudeRequired(true);
        }
    }

    /**
     * 开启连续定位
     *
     * @param activity
     */
    public void startContinuousLocation(Activity activity, Notification mNotification) {
        this.mNotification = mNotification;
        if (null == activity) {
            // A null activity falls back to mActivity; with neither set, the calls below fail.
            activity = mActivity;
        }

        if (locationManager == null) {
            this.initLocationManager(activity);
        }

        // The listener is built once and reused across stops and restarts.
        if (mLocationListener == null) {
            initContinuousLocationListener();
        }

        try {

            long now = System.currentTimeMillis();
            // Starts within 2000 ms of the last accepted start return here, before updates are
            // requested or the notification is posted. startLastTime moves only when a start is
            // accepted, and stopLocation clears it.
            if (2000 < now - startLastTime) {
                startLastTime = System.currentTimeMillis();
            } else { //过短时间重复触发,忽略
                return;
            }

            //systemService位置服务管理类
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // 定位方式gps,网络和被动，标准
            criteria = new Criteria();
            criteria.setAltitudeRequired(true);

            // 获取GPS信息
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 获取网络信息
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing is registered and no notification is posted, yet
            // startLastTime is already set, so another start within 2000 ms is still ignored.
            if (!isGPSEnabled && !isNetworkEnabled) {	//没有可用的位置提供器

            } else {
                // 获取最佳的定位方式gps,网络和被动，标准
                Log.e(TAG, "最佳的定位方式: " + locationManager.getBestProvider(criteria, true));
                // Both enabled providers feed the same listener, which sorts fixes by provider
                // name.
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, mLocationListener);
                    Log.d("Network", "Network");
                }
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, mLocationListener);
                    Log.d("GPS Enabled", "GPS Enabled");
                }

                if (null == notificationManager) {
                    notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                }

                // A fixed id means repeated starts replace the same notification rather than
                // stacking copies.
                notificationManager.notify(LOCATION_NOTIFACATION_ID, mNotification);
            }
        } catch (SecurityException e) {
            // A missing location permission is only logged; the start still counts for the 2000 ms
            // guard.
            e.printStackTrace();
        }
    }


    /**
     * 一次定位
     */
    public void startLocationAtATime(Activity activity, int locationType) {
        if (null == activity) {
            activity = mActivity;
        }
        if (onceLocationManager == null) {
            this.initOnceLocationManager(activity);
        }

        if (onceLocationListener == null) {
            initOnceLocationListener();
        }

        try {
            long now = System.currentTimeMillis();
            // Same guard as the continuous start, with its own timestamp: a start at 10000 ms
            // followed by one at 11500 ms gives 1500, not over 2000, so the second is ignored.
            // stopOnceLocation resets the timestamp to 0.
            if (2000 < now - startOnceLastTime) {
                startOnceLastTime = System.currentTimeMillis();
            } else { //过短时间重复触发,忽略
                return;
            }

            //systemService位置服务管理类
            onceLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // 定位方式gps,网络和被动，标准
            onceCriteria = new Criteria();
            onceCriteria.setAltitudeRequired(true);

            // 获取GPS信息
            boolean isGPSEnabled = onceLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 获取网络信息
            boolean isNetworkEnabled = onceLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {	//没有可用的位置提供器

            } else {
                // 获取最佳的定位方式gps,网络和被动，标准
                Log.e(TAG, "最佳的定位方式: " + onceLocationManager.getBestProvider(onceCriteria, true));
                // locationType 1 registers only the network provider and 2 only GPS. Any other
                // value, or a chosen provider that is off, registers nothing, and the result then
                // comes only from the timeout.
                if (isNetworkEnabled && 1 == locationType) {
                    onceLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, onceLocationListener);
                    Log.d("Network", "Network");
                }
                if (isGPSEnabled && 2 == locationType) {
                    onceLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, onceLocationListener);
                    Log.d("GPS Enabled", "GPS Enabled");
                }

            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化连续位置监听器对象
     */
    public void initContinuousLocationListener() {

        //LocationListener网络位置监听器
        mLocationListener = new LocationListener() {
            // 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
            @Override
            public void onLocationChanged(Location location) {
                if (null != location) {

                    // Fixes are cached before any throttle or state check, so even dropped updates
                    // refresh the stored locations.
                    if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                        networkLocation = location;
                    } else {
                        gpsLocation = location;
                    }

                    // After stopLocation the manager is null: late fixes are still cached but
                    // nothing is re-registered.
                    if (locationManager != null) {
                        Log.d("tag", location.getProvider() + "定位成功了经度: " + location.getLongitude() + "纬度: " + location.getLatitude() + "时间: " + location.getTime());
                        // A fix within 300 ms of the last handled one stops here; lastTime moves
                        // only for handled fixes.
                        if (300 >= System.currentTimeMillis() - lastTime) {
                            Log.d("onLocationChanged", "时间间隔过短,忽略此次更新");
                            return;
                        }
                        lastTime = System.currentTimeMillis();
                        // Re-registration happens only while a session is running or keep-alive is
                        // on.
                        if (isAliveLocation || isUpdateLocation) {//定位中或者常驻定位

                            scheduleUpdates();
                        }
                    }
                }
            }

            // 当Provider被禁用时触发此函数，比如GPS被关闭
            @Override
            public void onProviderDisabled(String provider) {
                Log.d("onProviderDisabled", "Provider不可用");
            }

            // 当Provider可用时触发此函数，比如GPS被打开
            @Override
            public void onProviderEnabled(String provider) {
                Log.d("onProviderEnabled", "Provider可用");
            }

            // 当Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("onStatusChanged", "");
            }
        };
    }


    /**
     * 初始一次位置监听器对象
     */
    public void initOnceLocationListener() {
        onceLocationListener = new LocationListener() {

            public void onLocationChanged(Location location) {
                // A null fix skips the throttle and manager check and reports the failure result
                // straight away.
                if (null == location) {
                    dealWithOnceLocation(location);
                    return;
                }
                // Once stopOnceLocation has run, fixes still in flight are ignored.
                if (null == onceLocationManager) {
                    return;
                }
                // Only the first fix past the 300 ms window is reported; the report then stops the
                // request.
                if (300 < System.currentTimeMillis() - onceLastTime) {
                    onceLastTime = System.currentTimeMillis();
                    dealWithOnceLocation(location);
                } else {
                    Log.d("onLocationChanged", "时间间隔过短,忽略此次更新");
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("onStatusChanged", "");
            }

            public void onProviderEnabled(String provider) {
                Log.d("onProviderEnabled", "Provider可用");
            }

            public void onProviderDisabled(String provider) {
                Log.d("onProviderDisabled", "Provider不可用");
            }
        };

    }


    /**
     * 定位更新降频处理
     */
    private void scheduleUpdates() {
        // Replaces any pending wait message and returns at once; this thread keeps running.
        handler.sleep(1000);
        try {
            // These calls repeat the requests for both providers with the same listener, without
            // checking whether each provider is enabled.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, mLocationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, mLocationListener);

        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    /**
     * 释放位置管理器
     */
    public void destory() {
        // Unlike stopLocation, this ignores keep-alive and leaves the flags, cached fixes,
        // notification and startLastTime as they are.
        if (null != locationManager) {
            if (mLocationListener != null) {
                locationManager.removeUpdates(mLocationListener);
            }
            locationManager = null;
            criteria = null;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * creates this instance.
     */
    class WaitHandler extends Handler {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }


        public void sleep(long delayTime) {
            // Clears any earlier what-0 message, so repeated calls keep at most one pending.
            removeMessages(0);
            Message msg = obtainMessage(0);
            this.sendMessageDelayed(msg, delayTime);
        }
    }

    /**
     * 处理一次性定位
     *
     * @param location
     */
    public void dealWithOnceLocation(Location location) {
        // A cleared callback means the request already ended through a fix, a timeout or a stop,
        // so each request reports at most once.
        if (onceCallback != null) {
            JSONObject res = locationToJsonObject(location);
            onceCallback.invoke(res);
            // Unregisters and clears the callback after reporting, so the timer's onFinish later
            // finds nothing to report.
            stopOnceLocation();
        }
    }


    /**
     * 定位信息转化为jsonObject
     *
     * @param location
     * @return
     */
    public JSONObject locationToJsonObject(Location location) {
        JSONObject locationReachJson = new JSONObject();
        if (location != null) {

            // Success and failure are told apart only by these string codes: "-1" with a location
            // object, "111" with errMsg, and "333" from locationAndTimeout for a timeout.
            locationReachJson.put("code", "-1");
            JSONObject res = new JSONObject();
            res.put("latitude", location.getLatitude());//纬度
            res.put("longitude", location.getLongitude());//经度
            // getAltitude gives 0.0 when the fix carries no altitude.
            res.put("altitude", location.getAltitude());//高度
            locationReachJson.put("location", res);
        } else {
            locationReachJson.put("code", "111");
            locationReachJson.put("errMsg", "定位失败");

        }
        return locationReachJson;
    }

    /**
     * 定位超时结果
     *
     * @return
     */
    public JSONObject locationAndTimeout() {
        JSONObject locationReachJson = new JSONObject();
        locationReachJson.put("code", "333");
        locationReachJson.put("errMsg", "定位超时");
        return locationReachJson;
    }

    /***
     * 定位超时定时器
     */
    CountDownTimer countDownTimer = new CountDownTimer(Constance.locationTimeout, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            //通知定位超时
            if (onceCallback != null) {
                JSONObject res = locationAndTimeout();
                onceCallback.invoke(res);
                stopOnceLocation();
            }
        }
    };

    /**
     * Created with the instance, so the first init() call must run on a thread that has a Looper,
     * as must the CountDownTimer above.
     */
    WaitHandler handler = new WaitHandler();
}
