package com.plugin.dcbluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;

/**
 * One instance holds at most one connection at a time: connect() replaces mBluetoothGatt, and each
 * JS call replaces the callback of its kind instead of keeping one per device.
 */
public class ClientModule extends UniModule {
    private static final String TAG = "TAG: ";
    /**
     * Equals the largest packet writeLongData builds: 18 payload bytes plus the 2-byte header of
     * sequence number and last flag.
     */
    private static final int bleSize = 20;
    BluetoothLeScanner bluetoothLeScanner;
    private static Queue<String> queue = new LinkedList<>();
    final int REQUEST_CODE=5123;
    /**
     * Each callback is replaced by the latest JS call of its kind and invoked with
     * invokeAndKeepAlive, so it keeps receiving every later event of that kind until it is
     * replaced.
     */
    private UniJSCallback scanCallback;
    private UniJSCallback connectCallback;
    private UniJSCallback writeCallback;
    private UniJSCallback readCallback;
    private UniJSCallback notifyCallback;
    /**
     * Written by onConnectionStateChange on a Bluetooth stack thread and read by getGattService
     * and the writeLongData loop on the caller's thread; volatile lets a loop that is already
     * running see a disconnect.
     */
    private volatile boolean isConnected = false;


    /**
     * 检查是否打开位置功能
     */
    @UniJSMethod
    public static boolean isLocationServiceEnabled(Context context) {
        // Returns true if either the GPS or the network location provider is on, and false when
        // the system service is unavailable; it is static and works only on the Context it is
        // given.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    /**
     * 初始化蓝牙
     */
    @UniJSMethod
    public void initClientBluetooth(JSONObject options) {
        // The cast assumes the uni-app instance context is an Activity, which
        // ActivityCompat.requestPermissions needs.
        Activity context  = (Activity) this.mUniSDKInstance.getContext();
        // This is the only place mBluetoothAdapter is assigned, so startScan and write(byte[])
        // rely on this method having run first.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or with Bluetooth switched off the method returns before asking for
        // anything and JS hears nothing. Otherwise the request is asynchronous, and its outcome
        // reaches onRequestPermissionsResult under request code 1001, which sets
        // permissionGranted.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        // 检查并请求所需的权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // 在 Android 12（API级别 31）以下，只需请求定位权限
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1001);
        } else {
            // 在 Android 12 及以上请求位置和蓝牙权限
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            }, 1001);
        }
    }

    /**
     * 写数据
     */
    @UniJSMethod
    public void writeDataToBluetooth(JSONObject options, UniJSCallback callback) {
        // A missing serviceID or writeUUID makes the call return silently; the callback is then
        // neither stored nor invoked.
        if (TextUtils.isEmpty(options.getString("serviceID")) || TextUtils.isEmpty(options.getString("writeUUID"))) {
            return;
        }
        // These static UUID strings are shared by all calls, so a later read or notify call that
        // sets UUID_KEY_SERVICE also changes the service the next write uses.
        ClientValues.UUID_KEY_SERVICE = options.getString("serviceID");
        ClientValues.UUID_KEY_WRITE = options.getString("writeUUID");
        // Stored before sending because onCharacteristicWrite fires once per packet, and each of
        // those reports goes to this callback.
        this.writeCallback = callback;
        String data = options.getString("data");
        // Runs the whole split-and-send loop on the calling thread and returns only after every
        // packet is accepted, a write is refused, the service or characteristic is missing, or
        // isConnected turns false.
        writeLongData(data);
    }

    /**
     * 读数据
     */
    @UniJSMethod
    public void readDataFromBluetooth(JSONObject options, UniJSCallback callback) {
        // Same silent return as the write path; with valid UUIDs read() issues one
        // readCharacteristic, and the value arrives later in onCharacteristicRead.
        if (TextUtils.isEmpty(options.getString("serviceID")) || TextUtils.isEmpty(options.getString("readUUID"))) {
            return;
        }
        ClientValues.UUID_KEY_SERVICE = options.getString("serviceID");
        ClientValues.UUID_KEY_READ = options.getString("readUUID");
        this.readCallback = callback;
        // 读数据
        read();
    }

    /**
     * 设置通知
     */
    @UniJSMethod
    public void notifyDataFromBluetooth(JSONObject options, UniJSCallback callback) {
        // All four keys must be non-empty. readUUID is required and stored, but setNotify
        // subscribes through notifyUUID and descriptorUUID only.
        if (TextUtils.isEmpty(options.getString("serviceID")) || TextUtils.isEmpty(options.getString("readUUID")) || TextUtils.isEmpty(options.getString("notifyUUID")) || TextUtils.isEmpty(options.getString("descriptorUUID"))) {
            return;
        }
        ClientValues.UUID_KEY_SERVICE = options.getString("serviceID");
        ClientValues.UUID_KEY_READ = options.getString("readUUID");
        ClientValues.UUID_KEY_NOTIFY = options.getString("notifyUUID");
        ClientValues.UUID_KEY_DESCRIPTOR = options.getString("descriptorUUID");

        // The descriptor read and write reports also go to this callback, so replacing it
        // redirects those events as well.
        this.notifyCallback = callback;

        // 在设置通知前，清空之前可能存在的包列表
        receivedPackets.clear();
        // Resetting both the list and the count drops any partial message from an earlier
        // subscription, so its packets cannot merge with the new stream.
        totalPacketsLength = 0;
        // 设置通知
        setNotify();
    }

    /**
     * 查看是否支持蓝牙
     */
    @UniJSMethod(uiThread = false)
    public Boolean supportBle() {
        Activity context  = (Activity) this.mUniSDKInstance.getContext();
        // 获取系统对BLE的支持
        PackageManager packageManager = context.getPackageManager();
        // Reports only whether the device declares the BLE hardware feature, not whether Bluetooth
        // is on or allowed.
        boolean supported = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return supported;
    }

    /**
     * 检查是否获取定位权限
     */
    @UniJSMethod(uiThread = false)
    public Boolean isPermissionGranted(Activity context) {
        // Below Android 12 both location permissions must be granted; from 12 on, BLUETOOTH_SCAN
        // and BLUETOOTH_CONNECT must be granted as well. BLUETOOTH_ADVERTISE, which
        // initClientBluetooth also requests, is not checked here.
        Boolean granted = true;
        Boolean locationFinePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        Boolean locationCoarsePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            granted = locationFinePermission && locationCoarsePermission;
        } else {
            Boolean scanPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            Boolean connectPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            granted = locationFinePermission && locationCoarsePermission && scanPermission && connectPermission;
        }
        return granted;
    }
    /**
     * 开始查找附近的蓝牙设备
     */

    Boolean isScanning=false;
    /**
     * Runs on the UI thread. Each call clears earlier results, so devices found in a previous scan
     * are reported again. The isScanning flag makes the previous scan stop on the scanner that
     * started it before a new scanner is fetched.
     */
    @UniJSMethod(uiThread = true)
    public void startScan(UniJSCallback callback) {
        // The callback is stored even when Bluetooth is off; in that case the method returns and
        // the callback receives nothing.
        this.scanCallback = callback;
        // 判断蓝牙状态
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }
        // The two lists are cleared together: discoveredDevices filters repeated addresses, and
        // searchResults is what connectBlutooth searches.
        searchResults.clear();
        discoveredDevices.clear();
        // 停止扫瞄前一个蓝牙
        if(isScanning==true){
            bluetoothLeScanner.stopScan(mScanCallback);
        }
        // 获取蓝牙扫描器
        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        isScanning=true;
        // 开始扫描
        try {
            // A scan without filters or settings reports every advertiser in range. An exception
            // here, such as a missing scan permission on Android 12 and later, is only printed,
            // while isScanning has already been set to true.
            bluetoothLeScanner.startScan(mScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接到指定的蓝牙 blue.address
     */
    @UniJSMethod
    public void connectBlutooth(JSONObject blue, UniJSCallback callback) {
        // bluetoothLeScanner is assigned only in startScan, so a scan must have run before this
        // call.
        this.connectCallback =  callback;
        // 停止扫瞄前一个蓝牙
        bluetoothLeScanner.stopScan(mScanCallback);
        isScanning=false;

        // The device is looked up among the current scan results rather than built from the
        // address string, so only devices seen since the last startScan can be connected. An
        // unknown address leaves the callback stored but never called.
        BluetoothDevice bluetoothDevice = null;
        for (ScanResult device : searchResults) {
            // blue.get returns an Object; String.equals matches only when the JSON value is a
            // string with the same text and case as the device address.
            if (device.getDevice().getAddress().equals(blue.get("address"))){
                bluetoothDevice = device.getDevice();
                break;
            }
        }
        if(bluetoothDevice != null){
            targetBleDevice = bluetoothDevice;
            connect();
        }
    }

    private void connect() {
        Activity context = (Activity) this.mUniSDKInstance.getContext();
        // From Android 12 on, without BLUETOOTH_CONNECT the method returns silently and the app
        // receives no connectGatt event; older versions have no such permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A previous client is closed first, so that it does not keep a system client slot.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // 连接bluetoothGatt，autoConnect参数设置为false，使用LE传输方式
        mBluetoothGatt = targetBleDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // The connectGatt event only reports that the attempt has started; success or failure
        // comes later through onConnectionStateChange on the same callback.
        String msg = String.format("与[%s]开始连接............", targetBleDevice);
        JSONObject data = new JSONObject();
        data.put("type", "connectGatt");
        data.put("message", msg);
        // 返回App数据
        if (connectCallback != null) {
            connectCallback.invokeAndKeepAlive(data);
        }
    }

    /**
     * 关闭蓝牙连接
     */
    @UniJSMethod
    public void close() {
        // Releases the client without a disconnect or a cache refresh, unlike disconnectBluetooth.
        // The field keeps the closed object, so later read or write calls still find
        // mBluetoothGatt non-null.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
    }

    /**
     * 断开蓝牙连接
     */
    @UniJSMethod
    public void disconnectBluetooth() {
        closeConn();
    }


    /**
     * Calls the hidden BluetoothGatt.refresh method by reflection so the stored service cache for
     * this device is cleared. If the method is not present, getMethod throws, and the exception is
     * only printed.
     */
    public void refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    refresh.invoke(gatt);  // 只用于清理当前连接过的缓存
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The order matters. The refresh runs while the client is still open, then it disconnects, and
     * close frees the client. A closed client cannot be reused, so connect() always creates a new
     * one.
     */
    private void closeConn() {
        if (mBluetoothGatt != null) {
            refreshDeviceCache(mBluetoothGatt);
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }


    /**
     * Set by connectBlutooth from a scan result and used by connect(); it stays set after a
     * disconnect.
     */
    BluetoothDevice targetBleDevice;
    /**
     * Replaced on each connect(); close and closeConn release it but do not clear the field.
     */
    BluetoothGatt mBluetoothGatt;
    // 蓝牙适配器
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Filled by onScanResult and onBatchScanResults, cleared at each startScan, and searched by
     * connectBlutooth.
     */
    private final ArrayList<ScanResult> searchResults = new ArrayList<>();
    /**
     * Addresses already reported during this scan, so that each device goes to JS once.
     */
    private final ArrayList<String> discoveredDevices = new ArrayList<>();

    /**
     * 蓝牙搜索回调
     **/
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // 如果打开了仅针对ble设备，那么返回的就是ble设备，这里拿到的就是BluetoothDevice对象
            BluetoothDevice device = result.getDevice();
            // Devices with no name are dropped before deduplication, so they are neither reported
            // nor added to searchResults by this path.
            if (TextUtils.isEmpty(device.getName())) return;
            // contains on a list is a linear search, so the cost of each result grows with the
            // number of devices already seen.
            boolean isRepeat = discoveredDevices.contains(device.getAddress());
            if (isRepeat) return;
            discoveredDevices.add(device.getAddress());
            searchResults.add(result);
            JSONObject data = new JSONObject();
            data.put("address", device.getAddress());
            data.put("name", device.getName());
            data.put("blueType", device.getType());
            List<String> serviceUUIDs = new ArrayList<>();
            ScanRecord scanRecord = result.getScanRecord();
            // requireNonNull throws if a result carries no scan record. getServiceUuids is null
            // when the advertisement lists no service UUIDs, and then the serviceUUIDs key is left
            // out.
            List<ParcelUuid> uuids = Objects.requireNonNull(scanRecord).getServiceUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    serviceUUIDs.add(uuid.getUuid().toString());
                }
                data.put("serviceUUIDs", serviceUUIDs);
            }
            // getAlias exists only from Android 11 (API 30), so older systems send no alias key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                data.put("alias", device.getAlias());
            }
            JSONObject resItem = new JSONObject();
            resItem.put("data", data);
            // A status of -1 marks a successful scan event, the same value onConnectionStateChange
            // uses for a successful connection.
            resItem.put("status", -1);
            resItem.put("type", "onScanSuccess");
            resItem.put("message", "onScanSuccess");
            // 返回App数据
            scanCallback.invokeAndKeepAlive(resItem);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batch results are only added to searchResults: they skip the name and address
            // filters and are not reported to JS, so they matter only as connect targets.
            searchResults.addAll(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d("onScanFailed: ", "");
            JSONObject resItem = new JSONObject();
            // The platform error code goes into status, so JS can tell a failure from the -1 of
            // onScanSuccess; scanCallback must have been set by startScan.
            resItem.put("status", errorCode);
            resItem.put("type", "onScanFailed");
            resItem.put("message", "ScanFailed");
            // 返回App数据
            scanCallback.invokeAndKeepAlive(resItem);
        }
    };


    /**
     * These callbacks arrive on a Bluetooth stack thread, not the JS caller's thread, and each
     * report to JS uses invokeAndKeepAlive so the same callback can take further events.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // The PHY, reliable-write, RSSI, MTU and service-change events in this object are only
        // logged and never forwarded to JS.
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyUpdate");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyRead");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i(TAG, String.format("onConnectionStateChange:%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), status, newState));
            // Only a success status together with STATE_CONNECTED counts as connected. Every other
            // pair, including a success status with STATE_DISCONNECTED, clears isConnected and
            // releases the client.
            if (status == BluetoothGatt.GATT_SUCCESS && BluetoothProfile.STATE_CONNECTED == newState) {
                // isConnected becomes true before discovery finishes, so getGattService can run
                // while getService still returns null for every UUID; the caller then sees the
                // no-service toast.
                isConnected = true;
                // 注意，连接成功后必须必须请求发现服务，否则接下来的写入数据操作也不能执行
                gatt.discoverServices();
            } else {
                // closeConn acts on mBluetoothGatt, the latest client made by connect(), not on
                // the gatt passed to this callback.
                isConnected = false;
                // 断开或出错时关闭连接，更新连接状态
                closeConn();
            }
            // For a failed status the code is joined to the pattern before formatting, so status 8
            // gives a message ending in 错误码:8. With a success status, the text depends only on
            // whether newState is connected.
            String msg = String.format(status == BluetoothGatt.GATT_SUCCESS
                            ? newState == BluetoothProfile.STATE_CONNECTED
                            ? "与[%s]连接成功"
                            : "与[%s]连接断开"
                            : "与[%s]连接出错,错误码:" + status,
                    gatt.getDevice());
            Log.i(TAG, msg);
            // 连接成功时状态码为-1，否则为新的连接状态
            int code = (BluetoothGatt.GATT_SUCCESS == status && BluetoothProfile.STATE_CONNECTED == newState) ? -1 : newState;
            JSONObject resItem = new JSONObject();
            resItem.put("status", code);
            resItem.put("type", "onConnectionStateChange");
            resItem.put("message", msg);
            // 返回连接状态给App
            if (connectCallback != null) {
                connectCallback.invokeAndKeepAlive(resItem);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "onServicesDiscovered" + String.valueOf(status));
            // On success, data mirrors the GATT tree: each service object built by
            // constuctorService gets a characteristics array, and each characteristic gets a
            // descriptors array. On failure the same message is sent with the error status and no
            // data key.
            JSONObject resItem = new JSONObject();
            resItem.put("status", status);
            resItem.put("type", "onServicesDiscovered");
            resItem.put("message", "发现服务, 信息在data里");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                List<JSONObject> bluetoothGattServices = new ArrayList<JSONObject>();
                for (BluetoothGattService service : services) {
                    JSONObject serviceItem = constuctorService(service);
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    List<JSONObject> characteristicItems = new ArrayList<JSONObject>();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        JSONObject characteristicItem = constuctorCharacteristic(characteristic);
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        List<JSONObject> descriptorItems = new ArrayList<JSONObject>();
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            JSONObject descriptorItem = constuctorDescriptor(descriptor);
                            descriptorItems.add(descriptorItem);
                        }
                        characteristicItem.put("descriptors", descriptorItems);
                        characteristicItems.add(characteristicItem);
                    }
                    serviceItem.put("characteristics", characteristicItems);
                    bluetoothGattServices.add(serviceItem);
                }
                JSONObject service = new JSONObject();
                service.put("services", bluetoothGattServices);
                resItem.put("data", service);
                Log.d("发现服务, 所有UUID信息: ", resItem.toString());
                // 返回服务信息给App
                if (connectCallback != null) {
                    connectCallback.invokeAndKeepAlive(resItem);
                }
            } else {
                // 连接提示
                if (connectCallback != null) {
                    connectCallback.invokeAndKeepAlive(resItem);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            UUID characteristicUuid = characteristic.getUuid();
            // The whole value is decoded as one string in the platform charset, UTF-8 on Android,
            // and no packet header bytes are removed here.
            String receivedValue = new String(characteristic.getValue());
            Log.e(TAG, String.format("onCharacteristicRead:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), characteristicUuid, receivedValue, status));

            // A failed read is only logged, and readCallback receives nothing for it.
            if (status == BluetoothGatt.GATT_SUCCESS && readCallback != null) {
                String msg = "读取Characteristic[" + characteristicUuid + "]: " + receivedValue;
                Log.i("receivedValue: ", receivedValue);
                JSONObject resItem = new JSONObject();
                resItem.put("status", status);
                resItem.put("type", "onCharacteristicRead");
                resItem.put("message", msg);
                resItem.put("characteristicUUID", characteristic.getUuid().toString());
                resItem.put("data", receivedValue);
                // 返回App数据
                readCallback.invokeAndKeepAlive(resItem);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Set first so the writeLongData loop can send its next packet. This happens for any
            // status, so a packet the device rejected still releases the next one.
            receivedCharWrite = true;
            UUID characteristicUuid = characteristic.getUuid();
            // When writeLongData made the write, the value still starts with the two header bytes,
            // so the reported value string includes them.
            String receivedValue = new String(characteristic.getValue());
            Log.e(TAG, String.format("onCharacteristicWrite:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), characteristicUuid, receivedValue, status));
            String msg = "写入Characteristic[" + characteristicUuid + "]: " + receivedValue;
            Log.i(TAG, msg);
            JSONObject resItem = new JSONObject();
            resItem.put("status", status);
            resItem.put("type", "onCharacteristicWrite");
            resItem.put("message", msg);
            resItem.put("characteristicUUID", characteristic.getUuid().toString());
            resItem.put("value", receivedValue);
            // 返回App数据
            if (writeCallback != null) {
                // Fires once per packet, so a 40-byte message sent through writeLongData produces
                // three reports.
                writeCallback.invokeAndKeepAlive(resItem);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            UUID characteristicUuid = characteristic.getUuid();
            String receivedValue = new String(characteristic.getValue());
            Log.e(TAG, String.format("onCharacteristicChanged:%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), characteristicUuid, receivedValue));
            // Notifications are read with the same framing writeLongData produces: byte 0 is the
            // sequence number, byte 1 is 1 on the last packet, and the payload follows. Values
            // shorter than two bytes are ignored.
            byte[] receivedPacket = characteristic.getValue();
            if (receivedPacket == null || receivedPacket.length < 2) {
                return;
            }
            // Packets are kept before the total is known because they can arrive ahead of the last
            // one, and a repeated packet is stored and counted again. Until the last packet sets
            // totalPacketsLength, the count is 0 while the list holds at least one packet, so the
            // size test cannot pass early. If packets 2 (last), 0 and 1 arrive in that order,
            // assembly happens on the third.
            receivedPackets.add(receivedPacket);
            int packetNumber = receivedPacket[0] & 0xFF; // 获取包的序号
            int isLastPacket = receivedPacket[1] & 0xFF; // 获取是否为最后一个包的标志
            if (isLastPacket == 1) {
                // The total comes from the last packet's number: a last packet numbered 2 means
                // three packets, 0, 1 and 2.
                totalPacketsLength = packetNumber + 1; // 更新总包数
            }

            // 如果接收到了所有包，则进行组装消息
            if (receivedPackets.size() == totalPacketsLength) {
                // 按包序号排序
                Collections.sort(receivedPackets, comparator);

                // 组装完整的消息
                int fullMessageLength = 0;
                for (byte[] packet : receivedPackets) {
                    // Worked example: packets of 20, 20 and 6 bytes give 18 + 18 + 4 = 40 message
                    // bytes.
                    fullMessageLength += packet.length - 2; // 减去包序号和结束标志的长度
                }

                byte[] fullMessage = new byte[fullMessageLength];
                int offset = 0;
                for (byte[] packet : receivedPackets) {
                    // Each copy skips bytes 0 and 1, and offset grows by each payload length, so
                    // the pieces land back to back in sequence order. Bytes are joined before
                    // decoding, so a multi-byte UTF-8 character split across two packets still
                    // decodes whole.
                    System.arraycopy(packet, 2, fullMessage, offset, packet.length - 2);
                    offset += packet.length - 2;
                }

                // 将完整消息解码成字符串
                String receivedMessage = new String(fullMessage);

                // 处理接收到的消息
                String msg = "通知Characteristic[" + characteristicUuid + "]: 数据内容 \n" + receivedMessage;
                // Unlike the read and write reports, this event has no status key, and it nests
                // the UUID and text under data.
                JSONObject original = new JSONObject();
                original.put("type", "onCharacteristicChanged");
                original.put("message", msg);

                JSONObject result = new JSONObject();
                result.put("characteristicUUID", characteristic.getUuid().toString());
                result.put("value", receivedMessage);
                original.put("data", result);
                Log.i("receivedValue: ", receivedMessage);
                // 发送返回App数据
                if (notifyCallback != null) {
                    notifyCallback.invokeAndKeepAlive(original);
                }
                // 清空包列表
                receivedPackets.clear();
                // This readies the next message. parseReadCmd sets and resets the same
                // totalPacketsLength counter.
                totalPacketsLength = 0;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            super.onDescriptorRead(gatt, descriptor, status, value);
            // characteristicUuid holds the descriptor's own UUID here, and that is what goes under
            // the characteristicUUID key of the report.
            UUID characteristicUuid = descriptor.getUuid();
            String receivedValue = new String(descriptor.getValue());
            Log.i(TAG, String.format("onDescriptorRead:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), characteristicUuid, receivedValue, status));
            String msg = "读取Descriptor[" + characteristicUuid + "]:\n" + receivedValue;
            Log.i(TAG, msg);
            // 发送返回App数据
            if (notifyCallback != null) {
                JSONObject resItem = new JSONObject();
                resItem.put("type", "onDescriptorRead");
                resItem.put("message", msg);
                resItem.put("characteristicUUID", characteristicUuid.toString());
                resItem.put("value", receivedValue);
                notifyCallback.invokeAndKeepAlive(resItem);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            UUID characteristicUuid = descriptor.getUuid();
            // After setNotify, the written value is ENABLE_NOTIFICATION_VALUE, the bytes 0x01
            // 0x00, so the value string holds those control bytes rather than text. The status is
            // logged but not put in the report.
            String receivedValue = new String(descriptor.getValue());
            Log.e(TAG, String.format("onDescriptorWrite:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), characteristicUuid, receivedValue, status));
            String msg = "写入Descriptor[" + characteristicUuid + "]: " + receivedValue;
            Log.i(TAG, msg);
            // 发送返回App数据
            if (notifyCallback != null) {
                JSONObject resItem = new JSONObject();
                resItem.put("type", "onDescriptorWrite");
                resItem.put("message", msg);
                resItem.put("characteristicUUID", characteristicUuid.toString());
                resItem.put("value", receivedValue);
                notifyCallback.invokeAndKeepAlive(resItem);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d(TAG, "onReadRemoteRssi");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "onMtuChanged");
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);
            Log.d(TAG, "onServiceChanged");
        }
    };


    /**
     * 读操作
     */
    public void read() {
        // getGattService shows a toast and returns null when there is no connection or the service
        // is missing, while a missing characteristic returns silently. In either case readCallback
        // gets nothing.
        BluetoothGattService mBluetoothGattService = getGattService(UUID.fromString(ClientValues.UUID_KEY_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID.fromString(ClientValues.UUID_KEY_READ));
            if (characteristic == null) {
                return;
            }
            // 读接口成功回调onCharacteristicRead
            Log.e(TAG, "BluetoothAdapter_readCharacteristic = " + mBluetoothGatt.readCharacteristic(characteristic));

        }
    }
    /**
     * 写操作
     */
    public void write(String data) {
        // Sends the whole string in one write with no packet header, unlike writeLongData, which
        // is the path writeDataToBluetooth uses.
        BluetoothGattService mBluetoothGattService = getGattService(UUID.fromString(ClientValues.UUID_KEY_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID.fromString(ClientValues.UUID_KEY_WRITE));
            if (characteristic == null) {
                return;
            }
            characteristic.setValue(data.getBytes());
            // 写接口成功回调onCharacteristicWrite
            Log.e(TAG, "BluetoothAdapter_writeCharacteristic = " + mBluetoothGatt.writeCharacteristic(characteristic));
        }
    }

    // 定义变量标记是否收到onCharacteristicWrite回调
    volatile boolean receivedCharWrite=true;
    /**
     * 写操作-长消息处理
     */
    public void writeLongData(String data) {
        // Returns without sending if the service or characteristic is not found, and writeCallback
        // is never called.
        BluetoothGattService mBluetoothGattService = getGattService(UUID.fromString(ClientValues.UUID_KEY_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID.fromString(ClientValues.UUID_KEY_WRITE));
            if (characteristic == null) {
                return;
            }
            // 将字符串拆分成多个小块发送
            byte[] longData = data.getBytes();
            int offset = 0;

            //增加头部中的包序号字节数组
            int packetNumber = 0;

            // The loop ends when all bytes are accepted or a disconnect clears isConnected. While
            // a write is unacknowledged, a pass sends nothing and only re-reads the volatile flag.
            while (offset < longData.length && isConnected) {
                // 18 payload bytes plus 2 header bytes make packets of at most 20 bytes. A 40-byte
                // payload goes out as packets 0, 1 and 2 carrying 18, 18 and 4 bytes.
                int packetSize = Math.min(18 , longData.length - offset);
                byte[] packetData = new byte[packetSize];
                System.arraycopy(longData, offset, packetData, 0, packetSize);

                // 创建新的字节数组，包含包序号和结束标志
                byte[] newPacketData = new byte[packetSize + 2];
                // The sequence number is masked to one byte, so packet 256 carries 0 again; the
                // receiving side sorts on this byte.
                newPacketData[0] = (byte) (packetNumber & 0xFF); // 包序号占一个字节
                // A payload of exactly 18 bytes becomes a single packet with flag 1. An empty
                // string sends nothing, because the loop condition fails at once.
                if (offset + packetSize >= longData.length) {
                    newPacketData[1] = 1; // 最后一个包的标志为1
                } else {
                    newPacketData[1] = 0; // 非最后一个包的标志为0
                }

                // 复制原始包数据到新的数组中
                System.arraycopy(packetData, 0, newPacketData, 2, packetSize);

                // A packet is written only while receivedCharWrite is true. Writing clears it, and
                // onCharacteristicWrite sets it again, so the loop advances offset and
                // packetNumber only after the previous write has been acknowledged. A write that
                // is not sent gets no callback, so the rest of the data is dropped.
                if (receivedCharWrite == true){
                    receivedCharWrite = false ;
                    // 写接口成功回调onCharacteristicWrite
                    characteristic.setValue(newPacketData);
                    boolean written = mBluetoothGatt.writeCharacteristic(characteristic);
                    Log.e(TAG, "BluetoothAdapter_writeCharacteristic = " + written);
                    if (!written) {
                        receivedCharWrite = true;
                        break;
                    }
                    offset += packetSize;
                    packetNumber++;
                }


            }
        }
    }



    /** 设置通知
    */
    public void setNotify() {
        BluetoothGattService mBluetoothGattService = getGattService(UUID.fromString(ClientValues.UUID_KEY_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID.fromString(ClientValues.UUID_KEY_NOTIFY));
            if (characteristic == null) {
                return;
            }
            // 设置监听，用来接收硬件设备的数据，需要先进行监听设备再向设备发送命令。
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            // setCharacteristicNotification only makes the local stack deliver notifications;
            // writing the descriptor asks the device to send them. If the descriptor is missing,
            // local delivery stays enabled but the device is never told to start.
            BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(UUID.fromString(ClientValues.UUID_KEY_DESCRIPTOR));
            if (bluetoothGattDescriptor == null) {
                return;
            }
            bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // 写描述符成功回调onDescriptorWrite

            Log.e(TAG, "BluetoothAdapter_writeDescriptor = " + mBluetoothGatt.writeDescriptor(bluetoothGattDescriptor));
        }
    }


    // 接收到的数据包
    private final List<byte[]> receivedPackets = new ArrayList<>();
    // 读取到的数据包
    private final List<byte[]> readPackets = new ArrayList<>();
    // 包总数量
    int totalPacketsLength = 0;

    /**
     * Compares the sequence byte as unsigned, so 200 sorts after 5; as signed bytes, 200 would be
     * -56 and would sort first. Each comparison is logged.
     */
    Comparator<byte[]> comparator = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] o1, byte[] o2) {
            int value1 = o1[0] & 0xFF;
            int value2 = o2[0] & 0xFF;

            Log.d(TAG, "compare: " + value1 + "&" + value2);
            return Integer.compare(value1, value2);
        }
    };

    /**
     * Applies the same framing and reassembly as onCharacteristicChanged to read values. It
     * collects packets in readPackets and reports the joined text to readCallback as an
     * onCharacteristicRead event. Because it shares totalPacketsLength with the notification path,
     * a last packet on either path sets the count that both compare against.
     */
    public void parseReadCmd(BluetoothGattCharacteristic characteristic, UUID characteristicUuid, int status){
        byte[] receivedPacket = characteristic.getValue();
        if (receivedPacket == null || receivedPacket.length < 2) {
            return;
        }
        readPackets.add(receivedPacket);
        int packetNumber = receivedPacket[0] & 0xFF; // 获取包的序号
        int isLastPacket = receivedPacket[1] & 0xFF; // 获取是否为最后一个包的标志
        if (isLastPacket == 1) {
            totalPacketsLength = packetNumber + 1; // 更新总包数
        }

        // 如果接收到了所有包，则进行组装消息
        if (readPackets.size() == totalPacketsLength) {
            // 按包序号排序
            Collections.sort(readPackets, comparator);

            // 组装完整的消息
            int fullMessageLength = 0;
            for (byte[] packet : readPackets) {
                fullMessageLength += packet.length - 2; // 减去包序号和结束标志的长度
            }

            byte[] fullMessage = new byte[fullMessageLength];
            int offset = 0;
            for (byte[] packet : readPackets) {
                System.arraycopy(packet, 2, fullMessage, offset, packet.length - 2);
                offset += packet.length - 2;
            }

            // 处理接收到的消息
            if (readCallback != null) {
                // 将完整消息解码成字符串
                String receivedMessage = new String(fullMessage);
                String msg = "读取Characteristic[" + characteristicUuid + "]: " + receivedMessage;
                Log.i("receivedValue: ", receivedMessage);
                JSONObject resItem = new JSONObject();
                resItem.put("status", status);
                resItem.put("type", "onCharacteristicRead");
                resItem.put("message", msg);
                resItem.put("characteristicUUID", characteristic.getUuid().toString());
                resItem.put("data", receivedMessage);
                // 返回App数据
                readCallback.invokeAndKeepAlive(resItem);
            }
            // 清空包列表
            readPackets.clear();
            totalPacketsLength = 0;
        }
    }

    /**
     * Serves read, write, writeLongData and setNotify. It checks isConnected rather than whether
     * discovery has finished, and it tells the user through a short toast on the module's Activity
     * instead of through a JS callback.
     */
    private BluetoothGattService getGattService(UUID uuid) {
        Activity context = (Activity) this.mUniSDKInstance.getContext();
        if (!isConnected) {
            Toast.makeText(context, "没有连接", Toast.LENGTH_SHORT).show();
            return null;
        }
        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(uuid);
        if (mBluetoothGattService == null) {
            // 检查是否有服务
            String errorMsg = "没有找到服务UUID=" + uuid;
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            return null;
        }
        return mBluetoothGattService;
    }
    //---------解析UUID-----------------------------

    public JSONObject constuctorService(BluetoothGattService service) {
        JSONObject resService = new JSONObject();
        resService.put("serviceUUID", service.getUuid().toString());
        // isPrimary is false for secondary services.
        resService.put("isPrimary", service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY);
        return resService;
    }

    public JSONObject constuctorCharacteristic(BluetoothGattCharacteristic characteristic) {
        String charUUID = characteristic.getUuid().toString();
        JSONObject properties = new JSONObject();
        JSONObject resCharacteristic = new JSONObject();
        // Each flag tests one bit of the property mask: 0x1A, which is READ 0x02 | WRITE 0x08 |
        // NOTIFY 0x10, gives read, write and notify true and indicate false. A characteristic with
        // only write-without-response (0x04) reports write as false.
        int charaProp = characteristic.getProperties();
        boolean write = (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean notify = (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        boolean indicate = (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        boolean read = (charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
        properties.put("read", read);
        properties.put("write", write);
        properties.put("notify", notify);
        properties.put("indicate", indicate);

        resCharacteristic.put("characteristicUUID", charUUID);
        resCharacteristic.put("properties", properties);
        return resCharacteristic;
    }

    public JSONObject constuctorDescriptor(BluetoothGattDescriptor descriptor) {
        UUID charUUID = descriptor.getUuid();
        JSONObject resCharacteristic = new JSONObject();
        // Only the UUID is exported; descriptor values are not read during discovery.
        resCharacteristic.put("descriptorUUID", charUUID.toString());
        return resCharacteristic;
    }


    /**
     * 返回远端蓝牙设备中的服务
     */
    public BluetoothGattService getService(UUID uuid) {
        // Unlike getGattService, this checks only that the adapter and client objects exist, not
        // isConnected, and it only logs on failure. getCharcteristic uses it for write(byte[]).
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.e("", "BluetoothAdapter not initialized");
            return null;
        }
        return mBluetoothGatt.getService(uuid);
    }


    /**
     * 获取蓝牙特征码
     */
    private BluetoothGattCharacteristic getCharcteristic(String serviceUUID,String charcteristic) {

        // Both lookups log and return null on a miss; UUID.fromString throws
        // IllegalArgumentException for a malformed string, and nothing here catches it.
        BluetoothGattService mBluetoothGattService = getService(UUID
                .fromString(serviceUUID));
        if (mBluetoothGattService == null) {
            Log.e("", "Can not find 'BluetoothGattService'");
            return null;
        }

        BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService
                .getCharacteristic(UUID.fromString(charcteristic));
        if (mBluetoothGattCharacteristic == null) {
            Log.e("", "Can not find 'BluetoothGattCharacteristic'");
            return null;
        }
        return mBluetoothGattCharacteristic;
    }

    /**
     * 写入数据
     */
    public void write(byte[] bytes) {
        // Writes raw bytes in one operation with no framing. It needs mBluetoothAdapter from
        // initClientBluetooth and uses the shared service and write UUIDs.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "蓝牙不可用");
            return;
        }

        BluetoothGattCharacteristic mGattCharacteristic = getCharcteristic(ClientValues.UUID_KEY_SERVICE, ClientValues.UUID_KEY_WRITE);
        if (null == mGattCharacteristic) {
            Log.e(TAG, "Write failed. GattCharacteristic is null.");
            return;
        }
        mGattCharacteristic.setValue(bytes);
        Log.e(TAG, "BluetoothAdapter_writeCharacteristic = " + mBluetoothGatt.writeCharacteristic(mGattCharacteristic));
    }


    /**
     * Set only by the 1001 branch of onRequestPermissionsResult; nothing in this class sets it
     * back to false.
     */
    Boolean permissionGranted = false;

    /**
     * 接收需要动态申请的权限回调
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                       ) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        Activity context  = (Activity) this.mUniSDKInstance.getContext();
                    }
                }
            }
        } else if (1001 == requestCode) {
            // 仅当所有权限都被授予时才标记为已授权
            int i = 0;
            // i stops at the first denied entry, so reaching the end means none was denied. An
            // empty grantResults array, which Android passes when the request is interrupted, also
            // reaches the end.
            for (; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    break;
                }
            }
            if (i == grantResults.length) {
                permissionGranted = true;
            }
        }

        // The superclass still receives every result, including those for other request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
