/*
 * Holds server-side UUID strings plus manufacturer and scan data values as shared mutable statics;
 * every string field stays null until assigned.
 */
package com.plugin.dcbluetooth;

public class ServerValues {

    public static String UUID_KEY_SERVICE;

    public static String UUID_KEY_WRITE;

    public static String UUID_KEY_NOTIFY;

    public static String UUID_KEY_READ;

    public static String UUID_KEY_INDICATE;

    public static String UUID_KEY_DESCRIPTOR;

    public static String manufacturerData;
    /**
     * Both id fields start with fixed defaults but are non-final, so any code can overwrite them.
     */
    public static int manufacturerId = 22222;

    public static String scanManufacturerData;
    public static int scanManufacturerId = 33333;

    public static String scanServiceData;
}
