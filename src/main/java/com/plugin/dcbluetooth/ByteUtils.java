/*
 * Packs an int into four bytes, highest byte first; negative values keep their two's-complement
 * bits, e.g. -1 gives FF FF FF FF.
 */
package com.plugin.dcbluetooth;

public class ByteUtils {

    /**
     * int 转 4 字节数组, 高位在前 (123456 -> 00 01 E2 40)
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }
}
