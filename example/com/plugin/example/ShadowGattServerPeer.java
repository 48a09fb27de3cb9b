/*
 * Stands in for BluetoothGattServer behaviour under Robolectric: addService records the server in
 * the static latest and calls onServiceAdded at once, sendResponse reports success, and
 * notifyCharacteristicChanged keeps each value instead of sending it. Phone reads latest to act as
 * a connected central and prints the kept notifications after each line. The Resetter clears
 * latest between tests.
 */
package com.plugin.example;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.List;

/**
 * A GATT server as the Android stack runs it: it reports onServiceAdded after addService, sends responses, and
 * sends notifications to its connected central (kept in {@link #notifications}).
 */
@Implements(BluetoothGattServer.class)
public class ShadowGattServerPeer extends ShadowBluetoothGattServer {
    /** The last server a service was added to. */
    static BluetoothGattServer latest;

    public final List<byte[]> notifications = new ArrayList<>();

    @RealObject
    private BluetoothGattServer real;

    @Implementation
    protected boolean addService(BluetoothGattService service) {
        // latest is set after the base shadow adds the service and the callback fires before
        // returning, so the app has its onServiceAdded by the time addService returns.
        boolean added = super.addService(service);
        latest = real;
        getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        return added;
    }

    @Implementation
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        super.sendResponse(device, requestId, status, offset, value);
        // Always reports success, whatever the base shadow returned.
        return true;
    }

    @Implementation
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
        // A copy is kept so later changes to the caller's array do not alter what was recorded.
        notifications.add(value.clone());
        return BluetoothStatusCodes.SUCCESS;
    }

    @Resetter
    public static void reset() {
        latest = null;
    }
}
