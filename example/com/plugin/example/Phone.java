/*
 * Acts out what the user and the radios do for script lines without a dot: each command in run
 * changes Robolectric shadow state or calls the app's registered callbacks directly, and anything
 * to report goes through the Printer to the same output as module calls. It keeps state across
 * lines: devices by address, the service each advertised peer offers, a rising request id for GATT
 * server requests, and how many server notifications have been printed. The central commands need
 * the app to have added a service to a GATT server first. afterLine is meant to run after every
 * line so that new notifications appear in order.
 */
package com.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the phone's user and radio do, one script line each, as thin calls into Robolectric's shadows
 * and the CameraX stand-in. Byte values are written in hex.
 */
public class Phone {
    /** Prints a line naming what happened: (who, what, payload). */
    public interface Printer {
        void print(String who, String what, Object payload);
    }

    private final HostActivity host;
    private final Printer printer;
    /**
     * Devices by address, so every line that names an address works with the same BluetoothDevice
     * object.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * The service each peer line built, by address; peerNotify looks up the characteristic to
     * change here, so it needs an earlier peer line for that address.
     */
    private final Map<String, BluetoothGattService> peerServices = new HashMap<>();
    /**
     * Shared counter for the request ids passed to server callbacks; it is pre-incremented, so the
     * first id is 1 and no two requests share one.
     */
    private int requestId;
    /**
     * The server whose notifications afterLine is printing, and how many of them it has already
     * printed; both start over when a different server becomes the latest.
     */
    private ShadowGattServerPeer notifying;
    private int notified;

    public Phone(HostActivity host, Printer printer) {
        this.host = host;
        this.printer = printer;
        // the system's picker apps
        addPicker(new ComponentName("com.android.providers.media", "PhotoPickerActivity"), MediaStore.ACTION_PICK_IMAGES);
        addPicker(new ComponentName("com.android.documentsui", "DocumentsActivity"), Intent.ACTION_OPEN_DOCUMENT);
        // a phone with BLE, and location on
        BluetoothAdapter.getDefaultAdapter().setName("Phone");
        // The BLE feature is declared so code that checks hasSystemFeature for BLE goes on.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Network and GPS providers are both enabled so location requests on either provider are
        // accepted.
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void addPicker(ComponentName component, String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws only for a malformed type, and the type here is a fixed literal,
            // so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    public void run(String command, String rest) throws Exception {
        // Arguments are split on whitespace; commands that need JSON (peer) or free text (tap) use
        // rest whole instead.
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (command) {
            case "grant": // the user answers the last permission request
            case "deny":
                // Only the most recent permission request is answered, and every permission in it
                // gets the same answer.
                ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, command.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (command.equals("grant")) {
                    // The app-level grant or denial is set before the callback, so code that
                    // re-checks the permission inside onRequestPermissionsResult sees the new
                    // state.
                    shadowOf(host.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    shadowOf(host.getApplication()).denyPermissions(request.requestedPermissions);
                }
                // Goes through HostActivity so every module created so far and UTSAndroid hear the
                // result.
                host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "bluetooth": // on | off
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(a[0].equals("on"));
                break;
            case "peer": // a peripheral that advertises: {address, name, service, characteristics:[{uuid, properties, descriptor, value}]}
                peer(JSON.parseObject(rest));
                break;
            case "peerConnect": // address
                // Acts on the newest BluetoothGatt opened to that address, so the app must have
                // called connectGatt for it first.
                shadowOf(gatt(a[0])).notifyConnection(a[0]);
                break;
            case "peerDisconnect": // address
                shadowOf(gatt(a[0])).notifyDisconnection(a[0]);
                break;
            case "peerNotify": { // address characteristicUUID hex
                // The value is set on the characteristic and also passed to the callback, so code
                // reading either one sees the new bytes; e.g. peerNotify <address> <uuid> 0102
                // delivers bytes 01 02.
                BluetoothGattCharacteristic characteristic = peerServices.get(a[0]).getCharacteristic(UUID.fromString(a[1]));
                byte[] value = hex(a[2]);
                characteristic.setValue(value);
                BluetoothGatt gatt = gatt(a[0]);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                break;
            }
            case "scanFailed": // errorCode
                // Every scan callback registered on the scanner gets the same error code.
                for (ScanCallback callback : scanner().getScanCallbacks()) {
                    callback.onScanFailed(Integer.parseInt(a[0]));
                }
                break;
            case "central": // address: a central connects to our GATT server
                // device returns the cached object, so central, centralWrite and centralLeave for
                // one address refer to the same device.
                server().notifyConnection(device(a[0]));
                break;
            case "centralLeave": // address
                server().notifyDisconnection(device(a[0]));
                break;
            case "centralWrite": // address characteristicUUID hex
                // Sent as a plain write, not a prepared write, that wants a response, at offset 0.
                server().notifyOnCharacteristicWriteRequest(device(a[0]), ++requestId, serverCharacteristic(a[1]), false, true, 0, hex(a[2]));
                break;
            case "centralRead": { // address characteristicUUID [offset]
                // Earlier responses are cleared so the printed value is this read's answer: the
                // last response sent, or null if the app sent none.
                server().clearResponses();
                int offset = a.length > 2 ? Integer.parseInt(a[2]) : 0;
                server().getGattServerCallback().onCharacteristicReadRequest(device(a[0]), ++requestId, offset, serverCharacteristic(a[1]));
                List<byte[]> responses = server().getResponses();
                printer.print("central", "read", responses.isEmpty() ? null : hex(responses.get(responses.size() - 1)));
                break;
            }
            case "centralSubscribe": { // address descriptorUUID hex: writes the value (0100 enables notifications) to the descriptor
                BluetoothGattDescriptor descriptor = null;
                for (BluetoothGattCharacteristic characteristic : serverService().getCharacteristics()) {
                    // Keeps the first descriptor with that UUID found across the server's first
                    // service's characteristics; if no characteristic has one, the callback gets
                    // null.
                    descriptor = descriptor != null ? descriptor : characteristic.getDescriptor(UUID.fromString(a[1]));
                }
                // Like centralWrite: not prepared, response wanted, offset 0.
                server().getGattServerCallback().onDescriptorWriteRequest(device(a[0]), ++requestId, descriptor, false, true, 0, hex(a[2]));
                break;
            }
            case "location": { // provider latitude longitude altitude
                Location location = new Location(a[0]);
                location.setLatitude(Double.parseDouble(a[1]));
                location.setLongitude(Double.parseDouble(a[2]));
                location.setAltitude(Double.parseDouble(a[3]));
                // Accuracy is fixed at 5 and both timestamps are set to now, so the fix looks
                // current to anything that checks its age.
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            }
            case "broadcast": // action
                host.sendBroadcast(new Intent(a[0]));
                break;
            case "tap": // the text of a view in the open dialog, or "shutter"
                // Searches the newest dialog's views for a TextView whose text equals rest whole
                // (it may contain spaces), or, for shutter, a clickable view that is neither a
                // TextView nor a group.
                View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rest);
                if (view == null) {
                    throw new IllegalArgumentException("No view to tap: " + rest);
                }
                view.performClick();
                break;
            case "back": // the back key on the open dialog
                ShadowDialog.getLatestDialog().onBackPressed();
                break;
            case "camera": // hasBackCamera hasFlashUnit
                // These static flags on ProcessCameraProvider decide what camera hardware later
                // camera calls report.
                ProcessCameraProvider.hasBackCamera = Boolean.parseBoolean(a[0]);
                ProcessCameraProvider.hasFlashUnit = Boolean.parseBoolean(a[1]);
                break;
            case "picker": // files the user picks; none cancels
                pick(a);
                break;
            case "wait": // milliseconds, real time and the main looper
                // Sleeps in steps of at most 50 ms and advances the main looper by the same step,
                // so real-time threads and looper-timed tasks both move on; e.g. wait 120 runs
                // steps of 50, 50, then about 20.
                long end = System.currentTimeMillis() + Long.parseLong(a[0]);
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    Thread.sleep(Math.min(left, 50));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 50)));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown line: " + command);
        }
    }

    /** Prints what a central connected to our GATT server has been notified of. */
    public void afterLine() {
        // A new server, or the first one, restarts the count so its notifications print from the
        // start; while no server exists nothing prints.
        if (notifying != server()) {
            notifying = server();
            notified = 0;
        }
        while (notifying != null && notified < notifying.notifications.size()) {
            // Each stored notification prints once, in hex, in the order it was sent.
            printer.print("central", "notified", hex(notifying.notifications.get(notified++)));
        }
    }

    private void peer(JSONObject json) {
        String address = json.getString("address");
        BluetoothDevice device = device(address);
        shadowOf(device).setName(json.getString("name"));
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        UUID serviceUuid = UUID.fromString(json.getString("service"));
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Object item : json.getJSONArray("characteristics")) {
            JSONObject c = (JSONObject) item;
            int properties = 0;
            for (Object name : c.getJSONArray("properties")) {
                // Property names are looked up and their flag bits OR'd together, e.g. ["read",
                // "notify"] gives PROPERTY_READ | PROPERTY_NOTIFY; a name not in the map gives
                // null, and unboxing it throws.
                properties |= Map.of("read", BluetoothGattCharacteristic.PROPERTY_READ, "write", BluetoothGattCharacteristic.PROPERTY_WRITE,
                        "notify", BluetoothGattCharacteristic.PROPERTY_NOTIFY, "indicate", BluetoothGattCharacteristic.PROPERTY_INDICATE).get(name);
            }
            // Every characteristic is readable and writable whatever its properties say.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(c.getString("uuid")), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (c.containsKey("descriptor")) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(c.getString("descriptor")),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            if (c.containsKey("value")) {
                characteristic.setValue(hex(c.getString("value")));
            }
            service.addCharacteristic(characteristic);
        }
        peerServices.put(address, service);
        // The service is attached to each BluetoothGatt opened to this device as the connection is
        // made, so discoverServices finds it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        // the advertisement lists the service: a complete list of 128-bit service UUIDs, least significant byte first
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07).putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        // Signal strength is fixed at -60 and the timestamp is now.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, SystemClock.elapsedRealtimeNanos());
        scanner().addScanResult(result);
        // Scan callbacks already registered get the result straight away, as a match of any kind.
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void pick(String[] files) throws FileNotFoundException {
        // The result goes to the next activity the host started for a result, which is expected to
        // be the picker it launched.
        ShadowActivity.IntentForResult launched = shadowOf(host).getNextStartedActivityForResult();
        if (files.length == 0) {
            // No file names means the user backed out: RESULT_CANCELED and no data.
            shadowOf(host).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Intent data = new Intent();
        ClipData clip = null;
        for (String name : files) {
            File file = new File(name);
            // Each file is served under a content URI ending in its file name, so files picked
            // together need different names to get different URIs.
            Uri uri = Uri.parse("content://com.android.providers.media.photopicker/picker/" + file.getName());
            FileInputStream content = new FileInputStream(file);
            shadowOf(host.getContentResolver()).registerInputStream(uri, content);
            // The first file becomes both the intent's data and the first clip item, and the rest
            // only join the clip, so readers of either find it; e.g. picker a.jpg b.jpg gives data
            // a.jpg and clip [a.jpg, b.jpg].
            if (clip == null) {
                data.setData(uri);
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        data.setClipData(clip);
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(host).receiveResult(launched.intent, Activity.RESULT_OK, data);
    }

    private static View find(View view, String text) {
        // A TextView matches only on its exact text; for shutter only a non-group, non-TextView
        // view with a click listener matches. Children are searched depth first in order and the
        // first match wins.
        if (view instanceof TextView ? ((TextView) view).getText().toString().equals(text)
                : !(view instanceof ViewGroup) && text.equals("shutter") && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private BluetoothDevice device(String address) {
        // getRemoteDevice runs once per address; later lookups return the cached device.
        return devices.computeIfAbsent(address, BluetoothAdapter.getDefaultAdapter()::getRemoteDevice);
    }

    /** The peer's end of the last connection to it. */
    private BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(device(address)).getBluetoothGatts();
        // The last entry is the newest connection; with none the list is empty and get throws.
        return gatts.get(gatts.size() - 1);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private ShadowGattServerPeer server() {
        // Null until the app adds a service to a GATT server, and again after the shadow reset.
        return ShadowGattServerPeer.latest == null ? null : Shadow.extract(ShadowGattServerPeer.latest);
    }

    private BluetoothGattService serverService() {
        // Only the first service added to the latest server is used by the central commands.
        return ShadowGattServerPeer.latest.getServices().get(0);
    }

    private BluetoothGattCharacteristic serverCharacteristic(String uuid) {
        return serverService().getCharacteristic(UUID.fromString(uuid));
    }

    /**
     * Accepts hex digits in either case, two per byte; e.g. 0100 gives bytes 01 00, and an odd
     * number of digits throws.
     */
    static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    static String hex(byte[] bytes) {
        // Lowercase, no separators; e.g. bytes 01 00 give 0100.
        return HexFormat.of().formatHex(bytes);
    }
}
