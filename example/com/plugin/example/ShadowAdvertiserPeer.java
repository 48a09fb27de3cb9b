package com.plugin.example;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/** An advertiser that keeps the data and scan response it was last asked to send, as a scanning central receives them. */
@Implements(BluetoothLeAdvertiser.class)
public class ShadowAdvertiserPeer extends ShadowBluetoothLeAdvertiser {
    public AdvertiseData lastAdvertiseData;
    public AdvertiseData lastScanResponse;

    @Filter(order = Filter.Order.AFTER)
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse,
                                    AdvertiseCallback callback) {
        lastAdvertiseData = advertiseData;
        lastScanResponse = scanResponse;
    }
}
