package com.plugin.example;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A GATT client as the Android stack runs it: the peer answers a read with onCharacteristicRead, and discovered
 * services and a disconnect are reported later, not from inside the call that asked.
 */
@Implements(BluetoothGatt.class)
public class ShadowGattPeer extends ShadowBluetoothGatt {

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return readIncomingCharacteristic(characteristic);
    }

    @Implementation
    protected boolean discoverServices() {
        new Handler(Looper.getMainLooper()).post(super::discoverServices);
        return true;
    }

    @Implementation
    protected void disconnect() {
        new Handler(Looper.getMainLooper()).post(super::disconnect);
    }
}
