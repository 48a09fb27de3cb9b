/*
 * Holds client-side UUID strings as shared mutable statics; each stays null until something
 * assigns it.
 */
package com.plugin.dcbluetooth;

public class ClientValues {
    public static String UUID_KEY_SERVICE;
    public static String UUID_KEY_WRITE;
    public static String UUID_KEY_NOTIFY;
    public static String UUID_KEY_READ;
    public static String UUID_KEY_INDICATE;
    public static String UUID_KEY_DESCRIPTOR;
}
