/*
 * Runs the phone as a Bluetooth LE peripheral for a uni-app page and reports every event to
 * JavaScript as a JSON object with type and message fields through invokeAndKeepAlive.
 * initServerBluetooth stores the UUIDs and the callback, then requests runtime permissions.
 * onRequestPermissionsResult for request 1001 starts advertising, which opens a GATT server with
 * one primary service. Client writes arrive as packets framed by a sequence byte and a last-packet
 * flag, and are reassembled before being reported. writeData splits a string into the same framing
 * and sends it as notifications to the device that last enabled them through the descriptor.
 * closeServer stops both advertising and the server and clears the shared reassembly and notify
 * state.
 */
package com.plugin.dcbluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ServerModule extends UniModule {
    BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Set only from the advertising callback and reset in closeServer; startAdvertising returns
     * early while it is true, so a second start request is ignored.
     */
    boolean isAdvertising = false;
    /**
     * Holds the result of addService and guards openServer against building a second service;
     * closeServer resets it.
     */
    boolean isServering = false;
    BluetoothGattServer mBluetoothGattServer;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;

    /**
     * Merges every key given to initServerBluetooth with clientReadData from
     * configureServerParams; the read handler and startAdvertising look up their optional keys
     * here.
     */
    JSONObject serverParams = new JSONObject();
    final String TAG = "TAG: ";
    /**
     * Stays null until initServerBluetooth passes its UUID check, so events that arrive before
     * that are only logged.
     */
    UniJSCallback bleServerCallback;

    /**
     * Raw write packets, two header bytes included, collected until their count equals
     * totalPacketsLength.
     */
    private final List<byte[]> receivedWritePackets = new ArrayList<>();

    /**
     * The same instance is passed to stopAdvertising in closeServer, which Android needs in order
     * to stop the matching advertisement. Success reports status 0, and failure reports the
     * platform error code as status.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "BLE广播开启成功");
            isAdvertising = true;
            if (bleServerCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("status", 0);
                ret.put("type", "onStartSuccess");
                ret.put("message", "BLE广播开启成功");

                bleServerCallback.invokeAndKeepAlive(ret);
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.d(TAG, "BLE广播开启失败,错误码:" + errorCode);
            isAdvertising = false;
            if (bleServerCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("status", errorCode);
                ret.put("type", "onStartFailure");
                ret.put("message", "BLE广播开启失败, 错误码: " + errorCode);

                bleServerCallback.invokeAndKeepAlive(ret);
            }
        }
    };

    /**
     * All GATT server events go through this object because openServer registers it with
     * openGattServer.
     */
    private final BluetoothGattServerCallback mBluetoothGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            Log.e(TAG, String.format("1.onConnectionStateChange：device name = %s, address = %s", device.getName(), device.getAddress()));
            // The text is chosen in two steps: a non-success status gives the error text with the
            // status appended, otherwise the text depends on whether newState is connected. The %s
            // is filled from the device's string form.
            String msg = String.format((status == BluetoothGatt.GATT_SUCCESS) ? ((BluetoothProfile.STATE_CONNECTED == newState) ? "与[%s]连接成功" : "与[%s]连接断开") : "与[%s]连接出错,错误码:" + status, device);

            if (bleServerCallback != null) {
                // A successful connect is reported with status -1 instead of STATE_CONNECTED (2).
                // A disconnect or an error passes newState through, so a clean disconnect reports
                // 0.
                if (status == BluetoothGatt.GATT_SUCCESS && BluetoothProfile.STATE_CONNECTED == newState) {
                    newState = -1;
                }
                JSONObject ret = new JSONObject();
                ret.put("status", newState);
                ret.put("type", "onConnectionStateChange");
                ret.put("message", msg);

                bleServerCallback.invokeAndKeepAlive(ret);
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.e(TAG, String.format("onServiceAdded：status = %s", status));
            String msg = String.format(status == BluetoothGatt.GATT_SUCCESS ? "添加服务[%s]成功" : "添加服务[%s]失败,错误码:" + status, service.getUuid());
            if (bleServerCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("status", status);
                ret.put("type", "onServiceAdded");
                ret.put("message", msg);

                bleServerCallback.invokeAndKeepAlive(ret);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, String.format("onCharacteristicReadRequest:%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, offset, characteristic.getUuid()));
            // Falls back to an empty string when clientReadData is missing or empty, so the client
            // then reads zero bytes.
            String content = "";
            if (!TextUtils.isEmpty(serverParams.getString("clientReadData"))) {
                content = serverParams.getString("clientReadData");
            }

            // Uses the platform default charset. Math.min clamps the start so an offset past the
            // end sends an empty array and does not throw. For example, with 50 bytes, offset 22
            // returns bytes 22 to 49 and offset 60 returns nothing.
            byte[] contentBytes = content.getBytes();
            // A long value is read in pieces; each answer starts at the offset the client asks for.
            boolean isSuccess = mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(contentBytes, Math.min(offset, contentBytes.length), contentBytes.length));

            // The data field always carries the whole content whatever the offset, so a read split
            // into pieces raises one event per piece.
            String msg = "客户端读取Characteristic[" + characteristic.getUuid() + "]:数据, " + content + ",结果" + isSuccess;

            if (bleServerCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("type", "onCharacteristicReadRequest");
                ret.put("message", msg);
                ret.put("data", content);

                bleServerCallback.invokeAndKeepAlive(ret);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            String valueStr = new String(value);
            Log.i(TAG, String.format("onCharacteristicWriteRequest:%s,%s,%s,%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, characteristic.getUuid(), preparedWrite, responseNeeded, offset, valueStr));
            // The value is echoed back before any parsing, so the client gets a success response
            // even for packets that are dropped below.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);

            // A packet shorter than two bytes has no header; it is ignored and leaves the
            // collected state unchanged.
            if (value == null || value.length < 2) {
                return;
            }

            // The sequence byte only spans 0 to 255, so once more than 255 packets are stored
            // without completing a message, everything collected is discarded.
            if (receivedWritePackets.size() > 0xff) {
                receivedWritePackets.clear();
                totalPacketsLength = 0;
            }

            receivedWritePackets.add(value);

            // Header layout: byte 0 is the unsigned sequence number starting at 0, and byte 1 is
            // 0x01 on the last packet of a message.
            int seqNo = value[0] & 0xff;
            int flag = value[1] & 0xff;

            // The flagged packet's sequence plus one gives the expected count. For example,
            // packets 0, 1 and 2 with the flag on 2 give 3, even if packet 2 arrives first.
            if (flag == 0x01) {
                totalPacketsLength = seqNo + 1;
            }

            // Until the flagged packet arrives, totalPacketsLength is 0 and the list already holds
            // at least one packet, so assembly cannot start early.
            if (totalPacketsLength == receivedWritePackets.size()) {
                // Sorting by sequence number lets packets that arrived out of order be joined in
                // order.
                Collections.sort(receivedWritePackets, comparator);

                // The payload is each packet minus its two header bytes. For example, packets of
                // 20, 20 and 7 bytes give 18 + 18 + 5 = 41.
                int totalLength = 0;

                for (byte[] packet : receivedWritePackets) {
                    totalLength += packet.length - 2;
                }

                byte[] fullData = new byte[totalLength];

                int currentPosition = 0;

                for (byte[] packet : receivedWritePackets) {
                    System.arraycopy(packet, 2, fullData, currentPosition, packet.length - 2);
                    currentPosition += packet.length - 2;
                }

                // Decoded with the default charset, the same one writeLongCmd uses for outgoing
                // text.
                String fullDataStr = new String(fullData);

                if (bleServerCallback != null) {
                    String msg = "客户端写入Characteristic[" + characteristic.getUuid() + "]: " + fullDataStr;
                    JSONObject ret = new JSONObject();
                    ret.put("type", "onCharacteristicWriteRequest");
                    ret.put("message", msg);
                    ret.put("data", fullDataStr);

                    bleServerCallback.invokeAndKeepAlive(ret);
                }
                // Resetting both the list and the count readies the next message; closeServer does
                // the same.
                receivedWritePackets.clear();
                totalPacketsLength = 0;
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            String valueStr = new String(value);
            Log.i(TAG, String.format("onDescriptorWriteRequest:%s,%s,%s,%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, descriptor.getUuid(), preparedWrite, responseNeeded, offset, valueStr));
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);

            String msg = "客户端写入Descriptor[" + descriptor.getUuid() + "]: " + valueStr;
            if (bleServerCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("type", "onDescriptorWriteRequest");
                ret.put("message", msg);

                bleServerCallback.invokeAndKeepAlive(ret);
            }

            // Either the text "1" or the standard enable-notification value (0x01, 0x00) records
            // this device and descriptor as the target of writeData. Only the latest such client
            // is kept, and other values do not clear it.
            if ("1".equals(valueStr) || Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                deviceNotify = device;
                descriptorNotify = descriptor;
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.i(TAG, String.format("onDescriptorReadRequest:%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, offset, descriptor.getUuid()));
            // Replies with "DESC_" followed by a random number from 0 to 99 and passes the offset
            // through; no event is sent to JavaScript.
            String content = "DESC_" + (int) (Math.random() * 100);
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, content.getBytes());

            String msg = "客户端读取Descriptor[" + descriptor.getUuid() + "]:\n" + content;
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            Log.i(TAG, String.format("onNotificationSent:%s,%s,%s", device.getName(), device.getAddress(), status));
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            Log.i(TAG, String.format("onMtuChanged:%s,%s,%s", device.getName(), device.getAddress(), mtu));
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            Log.i(TAG, String.format("onExecuteWrite:%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, execute));
        }
    };

    /**
     * Returns true if either the GPS or the network location provider is on, and false when no
     * LocationManager is available.
     */
    @UniJSMethod()
    public boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) ((Activity) mUniSDKInstance.getContext()).getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            // 获取GPS是否开启的状态
            // 获取NETWORK是否开启的状态
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    public boolean isBleBluetoothPermissionEnabled() {
        Activity activity = (Activity) mUniSDKInstance.getContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        boolean isLocation = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isScan = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;

        return isLocation && isScan;
    }

    @UniJSMethod()
    public void configureServerParams(JSONObject clientParams) {
        if (clientParams.containsKey("clientReadData")) {
           serverParams.put("clientReadData", clientParams.get("clientReadData"));
        }
    }

    @UniJSMethod()
    public void initServerBluetooth(JSONObject params, UniJSCallback callback) {
        // All five UUID strings must be non-empty. Otherwise the method returns without storing
        // the callback, so the caller receives no event at all.
        if (TextUtils.isEmpty(params.getString("serviceUUID")) || TextUtils.isEmpty(params.getString("readUUID"))
                || TextUtils.isEmpty(params.getString("writeUUID")) ||TextUtils.isEmpty(params.getString("notifyUUID"))
                || TextUtils.isEmpty(params.getString("descriptorUUID"))) {
            return;
        }

        bleServerCallback = callback;

        // putAll merges, so keys from an earlier call stay unless this call overwrites them.
        serverParams.putAll(params);

        // The UUIDs go into static ServerValues fields that startAdvertising and openServer later
        // parse with UUID.fromString; a malformed string only fails at that point.
        ServerValues.UUID_KEY_SERVICE = params.getString("serviceUUID");
        ServerValues.UUID_KEY_READ = params.getString("readUUID");
        ServerValues.UUID_KEY_NOTIFY = params.getString("notifyUUID");
        ServerValues.UUID_KEY_DESCRIPTOR = params.getString("descriptorUUID");
        ServerValues.UUID_KEY_WRITE = params.getString("writeUUID");

        Activity activity = (Activity) mUniSDKInstance.getContext();

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        // Permissions are requested only when an adapter exists and is enabled; with Bluetooth
        // off, nothing further happens. The code 1001 must match the case in
        // onRequestPermissionsResult that starts advertising.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Android 12 and later add the runtime Bluetooth permissions for scanning, connecting
            // and advertising; earlier versions need only location.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE
                }, 1001);
            }
        }
    }
    /**
     * Reached from the permission result. Timeout 0 keeps advertising until stopAdvertising is
     * called, and connectable mode lets clients open the GATT server built in openServer.
     */
    public void startAdvertising() {
        if (isAdvertising) return;
        AdvertiseSettings setAdvSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setTimeout(0)
                //附加设置：是否是可连接的
                .setConnectable(true).build();

        String manufacturerData = serverParams.getString("manufacturerData");


        // When no manufacturerData is configured, the fixed string "AA" is sent instead, encoded
        // as UTF-8 like any configured value.
        if (TextUtils.isEmpty(manufacturerData)) {
            manufacturerData = "AA";
        }
        
        // This payload shares the legacy advertising packet with the device name and TX power, so
        // a long name or payload can make the start fail; that failure comes back through
        // onStartFailure.
        byte[] manufacturerBytes = manufacturerData.getBytes(StandardCharsets.UTF_8);
        
        // 创建 AdvertiseData 对象
        AdvertiseData advData = new AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .setIncludeTxPowerLevel(true)
            .addManufacturerData(ServerValues.manufacturerId, manufacturerBytes)
            .build();

        // The scan response has its own manufacturer entry, with "BB" as the default, plus the
        // service UUID and service data.
        String scanManufacturerData = serverParams.getString("scanManufacturerData");

        if (TextUtils.isEmpty(scanManufacturerData)) {
            scanManufacturerData = "BB";
        }

        byte[] scanManufacturerBytes = scanManufacturerData.getBytes(StandardCharsets.UTF_8);

        // The fixed integer is turned into bytes by ByteUtils.intToByteArray and attached as
        // service data under the service UUID.
        byte[] scanServiceData = ByteUtils.intToByteArray(123456);

        // 创建 AdvertiseData 对象
        AdvertiseData scanAdvData = new AdvertiseData.Builder()
            .addManufacturerData(ServerValues.scanManufacturerId, scanManufacturerBytes)
            .addServiceUuid(new ParcelUuid(UUID.fromString(ServerValues.UUID_KEY_SERVICE)))
            .addServiceData(new ParcelUuid(UUID.fromString(ServerValues.UUID_KEY_SERVICE)), scanServiceData)
            .build();
        // A fresh advertiser is fetched on each start because closeServer sets this field to null.
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        
        mBluetoothLeAdvertiser.startAdvertising(setAdvSettings, advData, scanAdvData, mAdvertiseCallback);
        // The server is opened right after the start request, without waiting for
        // mAdvertiseCallback to report the outcome.
        openServer();
    }

    public void openServer() {
        // Returns early once addService has succeeded, so repeated starts do not add a second
        // service.
        if (isServering) return;
        // Service UUID - Primary service type
        UUID mServiceUUID = UUID.fromString(ServerValues.UUID_KEY_SERVICE);
        UUID mReadUUID = UUID.fromString(ServerValues.UUID_KEY_READ);
        UUID mWriteUUID = UUID.fromString(ServerValues.UUID_KEY_WRITE);
        UUID descUuid = UUID.fromString(ServerValues.UUID_KEY_DESCRIPTOR);
        BluetoothGattService service = new BluetoothGattService(mServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Read / Notify
        BluetoothGattCharacteristic mNotifyCharacteristic = new BluetoothGattCharacteristic(mReadUUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor mDescriptor = new BluetoothGattDescriptor(descUuid, BluetoothGattDescriptor.PERMISSION_WRITE);
        mNotifyCharacteristic.addDescriptor(mDescriptor);
        service.addCharacteristic(mNotifyCharacteristic);

        // Keeps a reference to the read/notify characteristic in a field.
        readCharacteristic = mNotifyCharacteristic;

        // 写UUID
        BluetoothGattCharacteristic mWriteCharacteristic = new BluetoothGattCharacteristic(mWriteUUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // PROPERTY_WRITE means write with response, which matches the sendResponse call in
        // onCharacteristicWriteRequest.
        service.addCharacteristic(mWriteCharacteristic);
        
        Activity activity = (Activity) mUniSDKInstance.getContext();

        if (mBluetoothManager != null) {
            // Every server event from now on goes to mBluetoothGattServerCallback.
            mBluetoothGattServer = mBluetoothManager.openGattServer(activity, mBluetoothGattServerCallback);
        }
        // addService only reports whether the request was queued; the real outcome arrives later
        // in onServiceAdded.
        isServering = mBluetoothGattServer.addService(service);

        Log.d("addService: ", isServering ? "true" : "false");
    }

    /**
     * Each step checks its own state first, so calling this again does nothing more. Clearing
     * deviceNotify makes writeData do nothing until a client enables notifications again.
     */
    @UniJSMethod()
    public void closeServer() {
        if (isAdvertising) {
            if (mBluetoothLeAdvertiser != null) {
                mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
                mBluetoothLeAdvertiser = null;
            }
            isAdvertising = false;
        }
        if (isServering || mBluetoothGattServer != null) {
            if (mBluetoothGattServer != null) {
                mBluetoothGattServer.close();
                mBluetoothGattServer = null;
            }
            isServering = false;
        }
        receivedWritePackets.clear();
        totalPacketsLength = 0;
        deviceNotify = null;
        descriptorNotify = null;
    }

    /**
     * Orders packets by their unsigned sequence byte so that 0x80 to 0xFF sort after 0x7F; every
     * comparison is logged.
     */
    Comparator<byte[]> comparator = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] packet1, byte[] packet2) {
            int seqNo1 = packet1[0] & 0xFF;
            int seqNo2 = packet2[0] & 0xFF;
            Log.d(TAG, "compare: " + seqNo1 + "&" + seqNo2);
            return Integer.compare(seqNo1, seqNo2);
        }
    };

    /**
     * The callback is kept for onNotifySuccess events. If no client has enabled notifications,
     * writeLongCmd returns and the callback is never invoked.
     */
    @UniJSMethod()
    public void writeData(String str, UniJSCallback callback) {
        notifyCallback = callback;
        writeLongCmd(str);
    }

    /**
     * Sends the whole string as one notification with no sequence header.
     */
    private void writeCmd(String str) {
        if (null == deviceNotify && null == descriptorNotify) {
            return;
        }

        BluetoothGattCharacteristic notifyCharacteristic = descriptorNotify.getCharacteristic();

        // From API 33 the value is passed to notifyCharacteristicChanged directly and an int
        // status is returned; older APIs need the value set on the characteristic first and return
        // a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = mBluetoothGattServer.notifyCharacteristicChanged(deviceNotify, notifyCharacteristic, false, str.getBytes());
            Log.e(TAG, "BluetoothServer_notifyCharacteristicChanged = " + status);
        } else {
            notifyCharacteristic.setValue(str);
            boolean status = mBluetoothGattServer.notifyCharacteristicChanged(deviceNotify, notifyCharacteristic, false);
            Log.e(TAG, "BluetoothServer_notifyCharacteristicChanged = " + status);
        }

        if (null != notifyCallback) {
            String msg = "通知客户端改变Characteristic[" + notifyCharacteristic.getUuid().toString() + "]:\n" + str;
            JSONObject ret = new JSONObject();
            ret.put("type", "onNotifySuccess");
            ret.put("message", msg);

            notifyCallback.invokeAndKeepAlive(ret);
        }
    }

    /**
     * Each packet holds up to 18 payload bytes behind a 2-byte header, 20 bytes in all, which fits
     * the default ATT payload. For example, 41 bytes go out as seq 0 (18 bytes), seq 1 (18) and
     * seq 2 (5, flag 1). The sequence byte wraps after 255.
     */
    private void writeLongCmd(String str) {
        if (null == deviceNotify && null == descriptorNotify) {
             return;
        }

        // The split is counted in encoded bytes, not characters, so a multi-byte character can be
        // divided between packets.
        byte[] data = str.getBytes();

        BluetoothGattCharacteristic notifyCharacteristic = descriptorNotify.getCharacteristic();

        // 处理分包发送数据分割
        int seqNo = 0;
        int byteIndex = 0;
        int dataLength = data.length;

        while (byteIndex < dataLength) {
            int currentLength = Math.min(18, dataLength - byteIndex);

            byte[] packetData = new byte[currentLength];
            System.arraycopy(data, byteIndex, packetData, 0, currentLength);

            // 加上序列号和标志位
            byte[] packet = new byte[currentLength + 2];
            packet[0] = (byte) (seqNo & 0xFF);
            byteIndex += currentLength;
            // 如果是最后一包，设置标志位为1
            if (byteIndex >= dataLength) {
                packet[1] = 0x01;
                if (null != notifyCallback) {
                    String msg = "通知客户端改变Characteristic[" + notifyCharacteristic.getUuid().toString() + "]: 数据内容\n" + str;
                    JSONObject ret = new JSONObject();
                    ret.put("type", "onNotifySuccess");
                    ret.put("message", msg);

                    notifyCallback.invokeAndKeepAlive(ret);
                }
            } else {
                packet[1] = 0x00;
            }
            System.arraycopy(packetData, 0, packet, 2, currentLength);

            // Each packet is sent straight after the previous one; onNotificationSent only logs,
            // so nothing here waits for a send to complete.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int status = mBluetoothGattServer.notifyCharacteristicChanged(deviceNotify, notifyCharacteristic, false, packet);
                Log.e(TAG, "BluetoothServer_notifyCharacteristicChanged = " + status);
            } else {
                notifyCharacteristic.setValue(packet);
                boolean status = mBluetoothGattServer.notifyCharacteristicChanged(deviceNotify, notifyCharacteristic, false);
                Log.e(TAG, "BluetoothServer_notifyCharacteristicChanged = " + status);
            }

            seqNo++;
        }
    }

    /**
     * Sends clientReadData in framed segments of mtu - 2 bytes, all with the same requestId and
     * offset. For example, 45 bytes at mtu 20 go out as 18, 18 and 9 bytes with seq 0 to 2, at 0,
     * 200 and 400 ms.
     */
    private void beReadCmd(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        String content = "";
        if (!TextUtils.isEmpty(serverParams.getString("clientReadData"))) {
            content = serverParams.getString("clientReadData");
        }
        beReadData = content.getBytes();

        // These progress counters are fields because the TimerTask reads and advances them on the
        // timer thread.
        byteIndex = 0;
        seqIndex = 0;
        length = beReadData.length;

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (byteIndex < beReadData.length) {
                    beReadSegment = new byte[Math.min(mtu - 2, length - byteIndex)];
                    System.arraycopy(beReadData, byteIndex, beReadSegment, 0, beReadSegment.length);
                    byte[] packet = new byte[beReadSegment.length + 2];
                    packet[0] = (byte) (seqIndex & 0xFF);
                    // The flag is set when this segment reaches the end, which is the same framing
                    // onCharacteristicWriteRequest reassembles.
                    if (byteIndex + beReadSegment.length >= length) {
                        packet[1] = 0x01;
                    } else {
                        packet[1] = 0x00;
                    }

                    System.arraycopy(beReadSegment, 0, packet, 2, beReadSegment.length);

                    mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, packet);
                    String result = new String(packet);

                    if (bleServerCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("type", "onCharacteristicReadRequest");
                        ret.put("data", result);
                        // On the tick whose segment reaches the end, the event gets a message with
                        // the full clientReadData and the timer is cancelled; earlier events carry
                        // only the packet text.
                        if (byteIndex + beReadSegment.length >= length) {
                            String content1 = serverParams.getString("clientReadData");
                            String msg = "客户端读取Characteristic[" + characteristic.getUuid() + "]: 数据, " + content1;
                            ret.put("message", msg);
                            timer.cancel();
                            timer = null;
                        }

                        bleServerCallback.invokeAndKeepAlive(ret);
                    }

                    byteIndex += beReadSegment.length;
                    seqIndex++;
                }
            }
        };
        // The first tick runs at once on the Timer's own thread, and later ticks follow every 200
        // ms.
        timer.schedule(timerTask, 0, 200);
    }

    /**
     * Only request 1001 is handled. A single denied result prevents advertising, and an empty
     * grantResults leaves allGranted true because the loop never runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1001:
                boolean allGranted = true;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    startAdvertising();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Set by onDescriptorWriteRequest and cleared by closeServer; writeData sends only to this
     * device.
     */
    private BluetoothDevice deviceNotify;
    private BluetoothGattDescriptor descriptorNotify;
    /**
     * 0 means the flagged last packet has not arrived yet; otherwise it holds the expected packet
     * count.
     */
    int totalPacketsLength = 0;
    private byte[] beReadData;
    private byte[] beReadSegment;
    private int byteIndex;
    private int seqIndex;
    private int length;
    /**
     * Set by each writeData call, and used for the onNotifySuccess event of the next message sent.
     */
    UniJSCallback notifyCallback;
    Timer timer;
    /**
     * Fixed at 20 and used only by beReadCmd for segment size; onMtuChanged only logs and does not
     * update it.
     */
    private int mtu = 20;
    TimerTask timerTask;
    BluetoothGattCharacteristic readCharacteristic;
}
