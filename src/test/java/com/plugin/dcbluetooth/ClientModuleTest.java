/*
 * Drives the Bluetooth client module through HostCase script lines and checks what it prints:
 * permission requests, scanning, connecting, service discovery, framed writes, reads,
 * notifications and disconnecting. Each test starts from a fresh host. connected() replays the
 * full path from Bluetooth on through a granted permission, a simulated peer, a scan and a
 * connect, and later steps in a test rely on that state. gatt() reads the module's current
 * mBluetoothGatt, so it has to be called again after each connect. Results are looked up by call
 * name and callback type through printed() and events().
 */
package com.plugin.dcbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.plugin.example.HostCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ClientModuleTest extends HostCase {
    /**
     * Address of the simulated peripheral, announced by PEER_LINE and used by later script lines.
     */
    static final String PEER = "AA:BB:CC:DD:EE:01";
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor UUID, attached to the notify
     * characteristic in PEER_LINE.
     */
    static final String DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Script line that adds a simulated peer named Thermo with one service. The service has a
     * read/notify characteristic that carries a descriptor and an initial hex value, and a
     * write-only characteristic. The read test expects that value back as the text 23.5.
     */
    static final String PEER_LINE = "peer {\"address\": \"" + PEER + "\", \"name\": \"Thermo\", \"service\": \"" + SERVICE
            + "\", \"characteristics\": [{\"uuid\": \"" + NOTIFY + "\", \"properties\": [\"read\", \"notify\"], \"descriptor\": \""
            + DESCRIPTOR + "\", \"value\": \"32332e35\"}, {\"uuid\": \"" + WRITE + "\", \"properties\": [\"write\"]}]}";
    static final String CONNECT = "ClientModule.connectBlutooth";
    static final String WRITE_CALL = "ClientModule.writeDataToBluetooth";
    static final String NOTIFY_CALL = "ClientModule.notifyDataFromBluetooth";

    private void connected() throws Exception {
        // The peer is announced before startScan so that the scan finds it, because connecting
        // needs a device from the current scan; peerConnect then completes the connection.
        run("bluetooth on", "ClientModule.initClientBluetooth [{}]", "grant", PEER_LINE, "ClientModule.startScan []",
                CONNECT + " [{\"address\": \"" + PEER + "\"}]", "peerConnect " + PEER);
    }

    private ShadowBluetoothGatt gatt() throws Exception {
        ClientModule module = (ClientModule) host.module("ClientModule");
        // Wraps the module's live connection, which is a new object after each reconnect, so tests
        // fetch it again.
        return shadowOf(module.mBluetoothGatt);
    }

    @Test
    public void initAsksForLocationAndBluetoothPermissionsOnlyWithBluetoothOn() throws Exception {
        // With Bluetooth off, init must not ask for any permission.
        run("bluetooth off", "ClientModule.initClientBluetooth [{}]");
        assertNull(shadowOf(host).getLastRequestedPermission());

        run("bluetooth on", "ClientModule.initClientBluetooth [{}]");
        List<String> asked = Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)));
        assertEquals(1001, shadowOf(host).getLastRequestedPermission().requestCode);
    }

    @Test
    public void reportsBleSupportLocationServiceAndPermissions() throws Exception {
        // isPermissionGranted is called once before the grant and once after it, which gives false
        // and then true.
        run("ClientModule.supportBle []", "ClientModule.isPermissionGranted []", "bluetooth on",
                "ClientModule.initClientBluetooth [{}]", "grant", "ClientModule.isPermissionGranted []",
                "ClientModule.isLocationServiceEnabled []");
        assertEquals(List.of(true), printed("ClientModule.supportBle", "return"));
        assertEquals(List.of(false, true), printed("ClientModule.isPermissionGranted", "return"));
        assertEquals(List.of(true), printed("ClientModule.isLocationServiceEnabled", "return"));

        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on while either provider is enabled: turning off GPS alone still
        // gives true, and turning off network as well gives false.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(ClientModule.isLocationServiceEnabled(host));
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(ClientModule.isLocationServiceEnabled(host));
    }

    @Test
    public void scanReportsEachNamedDeviceOnceAndFailures() throws Exception {
        // PEER_LINE is sent twice and the third peer has no name, yet exactly one success event is
        // expected, so neither the duplicate nor the unnamed device is reported. scanFailed 2 must
        // come back as status 2.
        run("bluetooth on", "ClientModule.initClientBluetooth [{}]", "grant", "ClientModule.startScan []", PEER_LINE, PEER_LINE,
                "peer {\"address\": \"AA:BB:CC:DD:EE:02\", \"service\": \"" + SERVICE + "\", \"characteristics\": []}",
                "scanFailed 2");
        List<JSONObject> found = events("ClientModule.startScan", "onScanSuccess");
        assertEquals(1, found.size());
        JSONObject device = found.get(0).getJSONObject("data");
        assertEquals(PEER, device.get("address"));
        assertEquals("Thermo", device.get("name"));
        assertEquals(2, device.get("blueType"));
        assertEquals(List.of(SERVICE), device.get("serviceUUIDs"));
        assertEquals(2, events("ClientModule.startScan", "onScanFailed").get(0).get("status"));
    }

    @Test
    public void connectReportsConnectionThenTheServiceTree() throws Exception {
        run("bluetooth on", "ClientModule.initClientBluetooth [{}]", "grant", "ClientModule.startScan []",
                CONNECT + " [{\"address\": \"" + PEER + "\"}]");
        assertTrue("only a device of this scan connects", out.isEmpty());

        // connected() runs init again from scratch, this time with the peer announced before the
        // scan.
        connected();
        List<Object> events = printed(CONNECT, "callback");
        assertEquals(Arrays.asList("connectGatt", "onConnectionStateChange", "onServicesDiscovered"),
                events.stream().map(e -> ((JSONObject) e).get("type")).collect(Collectors.toList()));
        // -1 is the status reported on connect; after peerDisconnect the last status is 0.
        assertEquals(-1, ((JSONObject) events.get(1)).get("status"));
        JSONObject service = ((JSONObject) events.get(2)).getJSONObject("data").getJSONArray("services").getJSONObject(0);
        assertEquals(SERVICE, service.get("serviceUUID"));
        JSONObject notify = service.getJSONArray("characteristics").getJSONObject(0);
        // The properties map follows PEER_LINE's list: read and notify are on, write and indicate
        // are off.
        assertEquals(JSONObject.parseObject("{\"read\":true,\"write\":false,\"notify\":true,\"indicate\":false}"), notify.get("properties"));
        assertEquals(DESCRIPTOR, notify.getJSONArray("descriptors").getJSONObject(0).get("descriptorUUID"));

        run("peerDisconnect " + PEER);
        List<JSONObject> states = events(CONNECT, "onConnectionStateChange");
        assertEquals(0, states.get(states.size() - 1).get("status"));
    }

    @Test
    public void connectsWithoutBluetoothConnectBeforeAndroid12() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 30 (R), where BLUETOOTH_CONNECT does not exist. The finally block
        // restores the real SDK_INT so later tests see the usual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            run("bluetooth on", "ClientModule.initClientBluetooth [{}]", "grant", PEER_LINE, "ClientModule.startScan []",
                    CONNECT + " [{\"address\": \"" + PEER + "\"}]");
            // No peerConnect is sent, so only the connectGatt event is checked.
            assertEquals(1, events(CONNECT, "connectGatt").size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void writeSendsFramedPacketsEachAfterTheLastIsAcknowledged() throws Exception {
        // The data is 40 characters. At 18 payload characters per packet, it splits into 18, 18
        // and 4.
        String write = WRITE_CALL + " [{\"serviceID\": \"" + SERVICE + "\", \"writeUUID\": \"" + WRITE
                + "\", \"data\": \"0123456789abcdefghijklmnopqrstuvwxyzABCD\"}]";
        // Before any connection exists, the write produces no callback.
        run("bluetooth on", "ClientModule.initClientBluetooth [{}]", "grant", write);
        assertTrue("no connection sends nothing", printed(WRITE_CALL, "callback").isEmpty());

        connected();
        // One write lacks writeUUID, and the other names a service the peer does not have.
        run(WRITE_CALL + " [{\"serviceID\": \"" + SERVICE + "\", \"data\": \"x\"}]",
                WRITE_CALL + " [{\"serviceID\": \"0000aaaa-0000-1000-8000-00805f9b34fb\", \"writeUUID\": \"" + WRITE + "\", \"data\": \"x\"}]");
        assertTrue("missing IDs or an unknown service send nothing", printed(WRITE_CALL, "callback").isEmpty());

        ClientModule module = (ClientModule) host.module("ClientModule");
        JSONObject notWritable = JSONObject.parseObject("{\"serviceID\": \"" + SERVICE + "\", \"writeUUID\": \"" + NOTIFY
                + "\", \"data\": \"0123456789abcdefghijklmnopqrstuvwxyz\"}");
        // Writes to the read/notify characteristic on another thread with a 5-second bound, so a
        // call that never returns fails by timeout instead of blocking the test. It adds no write
        // event, because the list below holds exactly three.
        Executors.newSingleThreadExecutor().submit(() -> module.writeDataToBluetooth(notWritable, null)).get(5, TimeUnit.SECONDS);

        run(write);
        List<JSONObject> writes = events(WRITE_CALL, "onCharacteristicWrite");
        // Each packet is a sequence byte, then a last-packet flag byte, then up to 18 characters.
        // The packets are reported in sequence order 0, 1, 2, and only the third has the flag set.
        assertEquals(Arrays.asList("\0\0" + "0123456789abcdefgh", "\1\0" + "ijklmnopqrstuvwxyz", "\2\1" + "ABCD"),
                writes.stream().map(w -> w.get("value")).collect(Collectors.toList()));
    }

    @Test
    public void readReportsThePeersValue() throws Exception {
        connected();
        run("ClientModule.readDataFromBluetooth [{\"serviceID\": \"" + SERVICE + "\", \"readUUID\": \"" + NOTIFY + "\"}]");
        // The characteristic's initial value from PEER_LINE comes back as text.
        assertEquals("23.5", events("ClientModule.readDataFromBluetooth", "onCharacteristicRead").get(0).get("data"));
    }

    @Test
    public void parseReadCmdReassemblesFramedReadsInSequenceOrder() throws Exception {
        connected();
        run("ClientModule.readDataFromBluetooth [{\"serviceID\": \"" + SERVICE + "\", \"readUUID\": \"" + NOTIFY + "\"}]");
        ClientModule module = (ClientModule) host.module("ClientModule");
        // A bare characteristic with no properties or permissions is used only to carry each
        // packet's value and UUID into parseReadCmd.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY), 0, 0);
        // Packets arrive out of order: sequence 1 (lo), then 2 with the last flag (!), then 0
        // (Hel), then the lone byte {5}. One extra read event holding Hello! is expected, so the
        // lone byte adds no report.
        for (byte[] packet : new byte[][]{{1, 0, 'l', 'o'}, {2, 1, '!'}, {0, 0, 'H', 'e', 'l'}, {5}}) {
            characteristic.setValue(packet);
            module.parseReadCmd(characteristic, characteristic.getUuid(), 0);
        }
        List<JSONObject> reads = events("ClientModule.readDataFromBluetooth", "onCharacteristicRead");
        // The first read event comes from readDataFromBluetooth above, and the second is the
        // reassembled one.
        assertEquals(2, reads.size());
        assertEquals("Hello!", reads.get(1).get("data"));
    }

    @Test
    public void notificationsAreReassembledInSequenceOrderOnceWhole() throws Exception {
        connected();
        // Subscribing writes the standard enable-notification value to the descriptor, and the
        // next assertion checks it.
        run(NOTIFY_CALL + " [{\"serviceID\": \"" + SERVICE + "\", \"readUUID\": \"" + NOTIFY + "\", \"notifyUUID\": \"" + NOTIFY
                + "\", \"descriptorUUID\": \"" + DESCRIPTOR + "\"}]");
        assertEquals(new String(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE), events(NOTIFY_CALL, "onDescriptorWrite").get(0).get("value"));

        StringBuilder expected = new StringBuilder();
        // Builds 130 characters that cycle through a to z five times.
        for (int seq = 0; seq < 130; seq++) {
            expected.append((char) ('a' + seq % 26));
        }
        // Sends sequences 129 down to 0, so the last-flagged packet arrives first. Each hex
        // payload is the sequence byte, the flag (1 only for 129) and one character. A single
        // change event holding the full text shows that reassembly waits for every sequence.
        for (int seq = 129; seq >= 0; seq--) {
            run(String.format("peerNotify %s %s %02x%02x%02x", PEER, NOTIFY, seq, seq == 129 ? 1 : 0, (int) expected.charAt(seq)));
        }
        List<JSONObject> changes = events(NOTIFY_CALL, "onCharacteristicChanged");
        assertEquals(1, changes.size());
        assertEquals(expected.toString(), changes.get(0).getJSONObject("data").get("value"));
    }

    @Test
    public void disconnectAndCloseReleaseTheConnection() throws Exception {
        connected();
        // Captured before disconnecting, because the assertions need the connection that gets
        // closed.
        ShadowBluetoothGatt gatt = gatt();
        run("ClientModule.disconnectBluetooth []");
        assertTrue(gatt.isClosed());
        assertFalse(gatt.isConnected());

        // Reconnects so close() has an open connection to release, and fetches gatt() again for
        // the new object.
        connected();
        gatt = gatt();
        run("ClientModule.close []");
        assertTrue(gatt.isClosed());
    }
}
