/*
 * Exercises the location module through HostCase script lines that grant or deny permissions, feed
 * GPS and network fixes, wait and send broadcasts, then checks the callback and return payloads.
 * freshLocation() clears the static LocationUtils singleton and sets interval and timeout to 1
 * second before each test, so no state carries over between tests. The waits of 1100 to 1500 ms
 * are sized against that second. In the answers seen here, -1 comes with a fix, 333 means none
 * arrived in time, 222 means another mode is already running, and 111 marks the network entry when
 * only a GPS fix was fed.
 */
package com.ralvodex.nativeLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;
import com.plugin.example.HostCase;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class LocationAliveModuleTest extends HostCase {
    static final String M = "LocationAliveModule.";

    private LocationManager locationManager;

    @Before
    public void freshLocation() {
        // Clears the static singleton so init() builds a fresh instance for this test.
        LocationUtils.locationUtils = null;
        // 1000 ms keeps the timeout and reporting waits short.
        Constance.locationInterval = 1000;
        Constance.locationTimeout = 1000;
        locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
    }

    private void grantLocation() {
        // Grants both permissions up front so the test skips the request step.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private JSONObject last(String call) {
        List<Object> payloads = printed(M + call, "callback");
        // Returns the most recent callback payload, and throws if the call reported nothing.
        return (JSONObject) payloads.get(payloads.size() - 1);
    }

    @Test
    public void initLocationConfigTakesSecondsAndKeepsAbsentKeys() throws Exception {
        // Config takes seconds, so 3 becomes 3000 ms and 8 becomes 8000 ms. The second call sets
        // only the text and keeps the title from the first.
        run(M + "initLocationConfig [{\"locationInterval\": 3, \"locationTimeout\": 8, \"notificationContentTitle\": \"Tracking\"}]",
                M + "initLocationConfig [{\"notificationContentText\": \"Location is on\"}]");
        assertEquals(3000, Constance.locationInterval);
        assertEquals(8000, Constance.locationTimeout);
        assertEquals("Tracking", Constance.notificationContentTitle);
        assertEquals("Location is on", Constance.notificationContentText);
    }

    @Test
    public void networkModeAnswersOnceWithTheNetworkFixAfterThePermission() throws Exception {
        // Mode 1 asks for permission with request code 22222 before locating.
        run(M + "startLocationAtatime [1]");
        assertEquals(22222, shadowOf(host).getLastRequestedPermission().requestCode);
        // After the grant, the GPS fix goes unanswered in this mode and the network fix is
        // answered. A further network fix 400 ms later adds nothing, so one call gets exactly one
        // answer.
        run("grant", "location gps 30 120 5", "location network 39.9087 116.3975 43.5", "wait 400", "location network 1 2 3");
        List<Object> answers = printed(M + "startLocationAtatime", "callback");
        assertEquals(1, answers.size());
        // Here code is the string -1, and the location holds altitude, latitude and longitude.
        assertEquals("{\"code\":\"-1\",\"location\":{\"altitude\":43.5,\"latitude\":39.9087,\"longitude\":116.3975}}",
                answers.get(0).toString());

        // A new call is answered by the next network fix.
        run(M + "startLocationAtatime [1]", "location network 4 5 6");
        assertEquals(4.0, last("startLocationAtatime").getJSONObject("location").get("latitude"));
    }

    @Test
    public void gpsModeTakesTheGpsFix() throws Exception {
        grantLocation();
        // In mode 2 the reported fix is the GPS one.
        run(M + "startLocationAtatime [2]", "location network 1 2 3", "location gps 30.5 120.25 7");
        assertEquals(30.5, last("startLocationAtatime").getJSONObject("location").get("latitude"));
    }

    @Test
    public void noFixInTimeAnswers333() throws Exception {
        grantLocation();
        // 1100 ms passes the 1000 ms timeout with no fix fed, so the answer is 333.
        run(M + "startOnceLocation []", "wait 1100");
        assertEquals("333", last("startOnceLocation").get("code"));
    }

    @Test
    public void updatingAsksForBothPermissionsThenNotifiesAndReportsEveryInterval() throws Exception {
        // Updating with true asks for location first, then for a second permission with code
        // 33333. The second grant shows notification 2023 with the configured title and text.
        run(M + "initLocationConfig [{\"notificationContentTitle\": \"Tracking\", \"notificationContentText\": \"On\"}]",
                M + "startUpdatingLocation [true]", "grant");
        assertEquals(33333, shadowOf(host).getLastRequestedPermission().requestCode);
        run("grant");
        Notification notification = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2023);
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On", notification.extras.getString(Notification.EXTRA_TEXT));

        // A 1500 ms wait passes one 1000 ms interval. The report's code is the number -1 while the
        // nested gps code is the string -1, and network is 111 because no network fix was fed.
        run("location gps 39.909 116.397 44", "wait 1500");
        JSONObject report = last("startUpdatingLocation");
        assertEquals(-1, report.get("code"));
        assertEquals(39.909, report.getJSONObject("location").get("latitude"));
        assertEquals("-1", report.getJSONObject("gps").get("code"));
        assertEquals("111", report.getJSONObject("network").get("code"));

        run(M + "stopUpdatingLocation []");
        // After stopping, a 1200 ms wait, longer than one interval, must add no reports, and every
        // listener must be removed.
        int reports = printed(M + "startUpdatingLocation", "callback").size();
        run("wait 1200");
        assertEquals(reports, printed(M + "startUpdatingLocation", "callback").size());
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stoppingUpdatingLeavesAPendingOneShotAndAllowsARestartAtOnce() throws Exception {
        grantLocation();
        // Stopping the updates must not cancel the one-shot request made while they ran, so the
        // network fix fed afterwards still answers it.
        run(M + "startUpdatingLocation [false]", M + "startLocationAtatime [1]", M + "stopUpdatingLocation []", "location network 39.91 116.4 40");
        assertEquals("-1", last("startLocationAtatime").get("code"));

        // Restarting right after a stop must register listeners again.
        run(M + "startUpdatingLocation [false]");
        assertFalse(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
        run(M + "stopUpdatingLocation []");
    }

    @Test
    public void keepAliveAfterARefusedOneShotStartsOnTheGrant() throws Exception {
        // The refused one-shot is never answered later. keepAlive, started after the denial,
        // begins reporting once the grant arrives.
        run(M + "startLocationAtatime [1]", "deny", M + "keepAlive []", "grant", "wait 1500", M + "nonKeepAlive []");
        assertFalse(printed(M + "keepAlive", "callback").isEmpty());
        assertTrue(printed(M + "startLocationAtatime", "callback").isEmpty());
    }

    @Test
    public void keepAliveIsRefusedWhileUpdating() throws Exception {
        grantLocation();
        // keepAlive started while updating answers 222.
        run(M + "startUpdatingLocation [false]", M + "keepAlive []", M + "stopUpdatingLocation []");
        assertEquals("222", last("keepAlive").get("code"));
    }

    @Test
    public void keepAliveStartsLocationOnABroadcastAndReportsUntilStopped() throws Exception {
        grantLocation();
        run(M + "keepAlive []");
        // keepAlive alone registers no location listener; location starts only with the TIME_TICK
        // broadcast below.
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());

        run("broadcast android.intent.action.TIME_TICK", "location network 39.91 116.4 40", "wait 1500");
        assertEquals(39.91, last("keepAlive").getJSONObject("network").get("latitude"));
        // While keep-alive runs, a one-shot start and an updating start both answer 222, and the
        // one-shot answer still carries the latest fix.
        run(M + "startOnceLocation []", M + "startUpdatingLocation [false]");
        assertEquals("222", last("startOnceLocation").get("code"));
        assertEquals(39.91, last("startOnceLocation").getJSONObject("location").get("latitude"));
        assertEquals("222", last("startUpdatingLocation").get("code"));

        run(M + "nonKeepAlive []");
        int reports = printed(M + "keepAlive", "callback").size();
        // After nonKeepAlive, a new broadcast restarts nothing: no new reports and no listeners.
        run("broadcast android.intent.action.TIME_TICK", "wait 1200");
        assertEquals(reports, printed(M + "keepAlive", "callback").size());
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void convertsBetweenWgs84Gcj02AndBd09() throws Exception {
        // Converting to GCJ-02 shifts this point by about 0.0014 degrees of latitude and 0.0062
        // degrees of longitude.
        run(M + "wgs84ToGcj02 [39.909, 116.397]");
        JSONObject gcj = (JSONObject) printed(M + "wgs84ToGcj02", "return").get(0);
        assertEquals(39.9104, gcj.getDoubleValue("latitude"), 1e-4);
        assertEquals(116.4032, gcj.getDoubleValue("longitude"), 1e-4);

        LocationAliveModule module = (LocationAliveModule) host.module("LocationAliveModule");
        // Each back-conversion must land within the assertNear tolerance of the starting point.
        assertNear(39.909, 116.397, module.gcj02ToWgs84(gcj.getDouble("latitude"), gcj.getDouble("longitude")));
        JSONObject bd = module.wgs84ToBd09(39.909, 116.397);
        // The BD-09 latitude sits about 0.006 degrees above the GCJ-02 one, within 0.002.
        assertEquals(0.006, bd.getDoubleValue("latitude") - gcj.getDoubleValue("latitude"), 0.002);
        assertNear(39.909, 116.397, module.bd09ToWgs84(bd.getDouble("latitude"), bd.getDouble("longitude")));
        JSONObject bdFromGcj = module.gcj02ToBd09(gcj.getDouble("latitude"), gcj.getDouble("longitude"));
        assertNear(gcj.getDouble("latitude"), gcj.getDouble("longitude"), module.bd09ToGcj02(bdFromGcj.getDouble("latitude"), bdFromGcj.getDouble("longitude")));
        // A point outside China comes back unchanged, checked with zero tolerance.
        JSONObject outsideChina = module.wgs84ToGcj02(48.8566, 2.3522);
        assertEquals(48.8566, outsideChina.getDoubleValue("latitude"), 0);
        assertEquals(2.3522, outsideChina.getDoubleValue("longitude"), 0);
    }

    private static void assertNear(double lat, double lon, JSONObject point) {
        // The getDistance1 result times 1000 must be within 5 of zero.
        assertEquals(0, GpsUtils.getDistance1(lat, lon, point.getDouble("latitude"), point.getDouble("longitude")) * 1000, 5);
    }

    @Test
    public void lineDistanceIsInMetres() throws Exception {
        // 0.01 degrees of latitude must measure 1113.2 metres, give or take 0.5, and the second
        // pair about 1067 km, give or take 5 km.
        run(M + "calculateLineDistance [39.909, 116.397, 39.919, 116.397]", M + "calculateLineDistance [39.9042, 116.4074, 31.2304, 121.4737]");
        List<Object> metres = printed(M + "calculateLineDistance", "return");
        assertEquals(1113.2, ((Number) metres.get(0)).doubleValue(), 0.5);
        assertEquals(1067_000, ((Number) metres.get(1)).doubleValue(), 5_000);
    }

    @Test
    public void reportsLocationAndBackgroundPermissions() throws Exception {
        // Each check runs before and after the grant, which gives false and then true.
        run(M + "isLocationPermissionGranted []", M + "isBackgroundPermissionGranted []");
        grantLocation();
        run(M + "isLocationPermissionGranted []", M + "isBackgroundPermissionGranted []");
        assertEquals(List.of(false, true), printed(M + "isLocationPermissionGranted", "return"));
        assertEquals(List.of(false, true), printed(M + "isBackgroundPermissionGranted", "return"));
    }
}
