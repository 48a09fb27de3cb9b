/*
 * Converts coordinates between WGS-84, GCJ-02 and BD-09 and measures great-circle distance. WGS-84
 * to GCJ-02 adds an offset that delta builds from two polynomial-and-sine series scaled for
 * latitude; the reverse subtracts the offset taken at the GCJ-02 point, so a round trip lands
 * close to, not exactly on, the start. BD-09 is a small rotation, scaling and shift of GCJ-02, and
 * the WGS-84 and BD-09 pair chains both steps through GCJ-02. Only the WGS-84 and GCJ-02 steps
 * check the outOfChina box.
 */
package com.ralvodex.nativeLocation;

/**
 * 坐标转换 WGS-84 / GCJ-02 / BD-09 与两点距离, 结果均为 {纬度, 经度}
 */
public class GpsUtils {
    private static final double PI = Math.PI;
    private static final double X_PI = PI * 3000.0 / 180.0;
    // 克拉索夫斯基椭球长半轴与扁率
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    // 地球半径 (公里)
    private static final double EARTH_RADIUS = 6378.137;

    /**
     * WGS-84 转 GCJ-02, 国外坐标不偏移
     */
    public static double[] wgs84_gcj02(double lat, double lon) {
        // Outside the box the input comes back unchanged, e.g. (48.85, 2.35) because 2.35 <
        // 72.004.
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double[] d = delta(lat, lon);
        return new double[]{lat + d[0], lon + d[1]};
    }

    /**
     * GCJ-02 转 WGS-84 (以 GCJ-02 点的偏移量反推)
     */
    public static double[] gcj02_wgs84_2(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        // The offset is evaluated at the GCJ-02 input instead of the unknown WGS-84 point.
        double[] d = delta(lat, lon);
        return new double[]{lat - d[0], lon - d[1]};
    }

    public static double[] gcj02_bd09(double lat, double lon) {
        // Treats (lon, lat) as a plane point, tweaks its radius and angle by small amounts that
        // depend on the coordinates, then shifts it by 0.006 in latitude and 0.0065 in longitude;
        // there is no box check, so every input is moved.
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    public static double[] bd09_gcj02(double lat, double lon) {
        // Undoes the fixed shift first, then reverses the radius and angle tweaks using the
        // shifted point's values.
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }

    public static double[] wgs84_bd09(double lat, double lon) {
        double[] gcj = wgs84_gcj02(lat, lon);
        return gcj02_bd09(gcj[0], gcj[1]);
    }

    public static double[] bd09_wgs84(double lat, double lon) {
        double[] gcj = bd09_gcj02(lat, lon);
        // The box check inside gcj02_wgs84_2 is made on the intermediate GCJ-02 point, not on the
        // BD-09 input.
        return gcj02_wgs84_2(gcj[0], gcj[1]);
    }

    /**
     * 两点间球面距离 (公里)
     */
    public static double getDistance1(double lat1, double lon1, double lat2, double lon2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lon1) - Math.toRadians(lon2);
        // Haversine form of the central angle; e.g. (0, 0) to (0, 1) gives b = 0.017453 rad, s =
        // 0.017453, and 0.017453 × 6378.137 ≈ 111.32 km.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS;
    }

    private static boolean outOfChina(double lat, double lon) {
        // A rectangular box in degrees, not the country's outline, so some points near the edges
        // fall on the wrong side.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * GCJ-02 在该点的偏移量 {dLat, dLon}
     */
    private static double[] delta(double lat, double lon) {
        // Both series take the point relative to (lat 35, lon 105), with x as the longitude
        // difference and y as the latitude difference.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the ellipsoid's radii of curvature at this latitude, the meridian one for
        // latitude and the one times cos(latitude) for longitude, turning the series values into
        // degrees.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}
