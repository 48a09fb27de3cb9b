/*
 * Runs the Bluetooth server module through HostCase script lines with a simulated central. The
 * tests check permissions, advertising contents, read answers, framed writes in both directions,
 * connection reports and shutdown. serving() brings the server up with every UUID, grants the
 * permissions and connects CENTRAL, and most tests start from there. advertiser() extracts the
 * shadow of the default adapter's LE advertiser so its recorded advertisements can be inspected.
 * Framed packets carry a sequence byte and a last-packet flag byte ahead of the payload.
 */
package com.plugin.dcbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.location.LocationManager;
import android.os.ParcelUuid;

import com.alibaba.fastjson.JSONObject;
import com.plugin.example.HostCase;
import com.plugin.example.ShadowAdvertiserPeer;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.List;

public class ServerModuleTest extends HostCase {
    static final String CENTRAL = "11:22:33:44:55:66";
    static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String READ = "0000ffe1-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000ffe2-0000-1000-8000-00805f9b34fb";
    static final String DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    static final String INIT = "ServerModule.initServerBluetooth";
    static final String INIT_LINE = INIT + " [{\"serviceUUID\": \"" + SERVICE + "\", \"readUUID\": \"" + READ + "\", \"writeUUID\": \""
            + WRITE + "\", \"notifyUUID\": \"" + READ + "\", \"descriptorUUID\": \"" + DESCRIPTOR + "\", \"manufacturerData\": \"ACME\"}]";

    private void serving() throws Exception {
        run("bluetooth on", INIT_LINE, "grant", "central " + CENTRAL);
    }

    private ShadowAdvertiserPeer advertiser() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    @Test
    public void advertisesAndOpensTheServerOnceAllPermissionsAreGranted() throws Exception {
        // Init alone asks for permissions, including BLUETOOTH_ADVERTISE, and prints nothing until
        // the grant.
        run("bluetooth on", INIT_LINE);
        List<String> asked = Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.BLUETOOTH_ADVERTISE));
        assertTrue(out.isEmpty());

        run("grant");
        assertEquals(0, events(INIT, "onServiceAdded").get(0).get("status"));
        assertEquals(1, events(INIT, "onStartSuccess").size());
        // Manufacturer ID 22222 carries the configured manufacturerData bytes. The scan response
        // separately carries the service UUID, four fixed service-data bytes and data under
        // manufacturer ID 33333.
        assertArrayEquals("ACME".getBytes(), advertiser().lastAdvertiseData.getManufacturerSpecificData().get(22222));
        AdvertiseData scanResponse = advertiser().lastScanResponse;
        ParcelUuid service = ParcelUuid.fromString(SERVICE);
        assertEquals(List.of(service), scanResponse.getServiceUuids());
        assertArrayEquals(new byte[]{0x00, 0x01, (byte) 0xE2, 0x40}, scanResponse.getServiceData().get(service));
        assertArrayEquals("BB".getBytes(), scanResponse.getManufacturerSpecificData().get(33333));
    }

    @Test
    public void startsNothingWithoutEveryUuidOrWithARefusedPermission() throws Exception {
        // Without every UUID, the module asks for no permission.
        run("bluetooth on", INIT + " [{\"serviceUUID\": \"" + SERVICE + "\", \"readUUID\": \"" + READ + "\"}]");
        assertNull(shadowOf(host).getLastRequestedPermission());

        // A denied permission leaves both the output and the advertiser untouched.
        run(INIT_LINE, "deny");
        assertTrue(out.isEmpty());
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void clientReadGetsTheConfiguredText() throws Exception {
        // Configured before the server exists, and the first read below must still be answered.
        run("ServerModule.configureServerParams [{\"clientReadData\": \"early\"}]");
        serving();
        // The third read asks from offset 2, so its reply is the five-byte value minus its first
        // two bytes, leaving three bytes.
        run("centralRead " + CENTRAL + " " + READ, "ServerModule.configureServerParams [{\"clientReadData\": \"ready\"}]",
                "centralRead " + CENTRAL + " " + READ, "centralRead " + CENTRAL + " " + READ + " 2");
        assertEquals("ready", events(INIT, "onCharacteristicReadRequest").get(1).get("data"));
        // Raw hex replies the central received, one per read request.
        assertEquals(List.of("6561726c79", "7265616479", "616479"), printed("central", "read"));
    }

    @Test
    public void framedClientWritesAreAnsweredAndReassembled() throws Exception {
        serving();
        // The final packet (sequence 1, flag 1) arrives before sequence 0, yet a single event
        // holds the joined text. Each write gets its own response, which gives two.
        run("centralWrite " + CENTRAL + " " + WRITE + " 0101776f726c64", "centralWrite " + CENTRAL + " " + WRITE + " 000048656c6c6f2c20");
        List<JSONObject> writes = events(INIT, "onCharacteristicWriteRequest");
        assertEquals(1, writes.size());
        assertEquals("Hello, world", writes.get(0).get("data"));
        assertEquals(2, shadowOf(((ServerModule) host.module("ServerModule")).mBluetoothGattServer).getResponses().size());
    }

    @Test
    public void subscribedClientIsNotifiedInFramedPackets() throws Exception {
        serving();
        // No central has subscribed yet, so nothing is notified.
        run("ServerModule.writeData [\"nobody listens\"]");
        assertTrue(printed("central", "notified").isEmpty());

        // 0100 is the standard enable-notification descriptor value.
        run("centralSubscribe " + CENTRAL + " " + DESCRIPTOR + " 0100", "ServerModule.writeData [\"The quick brown fox jumps over the lazy dog\"]");
        // The 43 characters split into 18, 18 and 7, with headers 0000, 0100 and 0201. One success
        // event covers the whole message.
        assertEquals(List.of("000054686520717569636b2062726f776e20666f", "010078206a756d7073206f76657220746865206c",
                "0201617a7920646f67"), printed("central", "notified"));
        assertEquals(1, events("ServerModule.writeData", "onNotifySuccess").size());
    }

    @Test
    public void reportsAClientConnectingAndLeaving() throws Exception {
        serving();
        // Connecting reports -1, and leaving reports 0.
        run("centralLeave " + CENTRAL);
        List<JSONObject> states = events(INIT, "onConnectionStateChange");
        assertEquals(-1, states.get(0).get("status"));
        assertEquals(0, states.get(1).get("status"));
    }

    @Test
    public void closeServerStopsAdvertisingClosesAndForgetsHalfReceivedPackets() throws Exception {
        serving();
        ServerModule module = (ServerModule) host.module("ServerModule");
        BluetoothGattServer server = module.mBluetoothGattServer;
        // Leaves a first-packet-only write and a one-byte subscription value in place, closes the
        // server, then writes. closeServer must stop advertising and close the server, and the
        // later writeData must print no exception.
        run("centralWrite " + CENTRAL + " " + WRITE + " 000048656c6c6f2c20", "centralSubscribe " + CENTRAL + " " + DESCRIPTOR + " 31",
                "ServerModule.closeServer []", "ServerModule.writeData [\"gone\"]");
        assertTrue(shadowOf(server).isClosed());
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        assertTrue(printed("ServerModule.writeData", "exception").isEmpty());

        // After a restart, the new two-packet message reassembles to exactly AB, so the
        // half-received packet from before closeServer was dropped.
        run(INIT_LINE, "grant", "central " + CENTRAL, "centralWrite " + CENTRAL + " " + WRITE + " 000041",
                "centralWrite " + CENTRAL + " " + WRITE + " 010142");
        assertEquals("AB", events(INIT, "onCharacteristicWriteRequest").get(0).get("data"));
    }

    @Test
    public void reportsWhetherLocationServiceIsOn() throws Exception {
        run("ServerModule.isLocationServiceEnabled []");
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the module reports false both through the bridge and from a
        // direct call.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        run("ServerModule.isLocationServiceEnabled []");
        assertEquals(List.of(true, false), printed("ServerModule.isLocationServiceEnabled", "return"));
        assertFalse(((ServerModule) host.module("ServerModule")).isLocationServiceEnabled());
    }
}
