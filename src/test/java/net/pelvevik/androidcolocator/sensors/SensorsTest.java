/*
 * Runs the service's sensors end to end under Robolectric. Each test calls startWith, which starts
 * a CoLocatorServerStub whose settings configure the sensors, then starts CoLocatorService against
 * it. The test then feeds fake Wi-Fi, location and Bluetooth input through Device and counts what
 * reached server.received. Later settings go out through push to change or stop a sensor. Waiting
 * is done by Await, which advances Robolectric time in 100 ms steps. tearDown stops server without
 * a null check, so every test has to call startWith first.
 */
package net.pelvevik.androidcolocator.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;

import net.pelvevik.androidcolocator.messaging.AndroidSettings;
import net.pelvevik.androidcolocator.messaging.AndroidWifiSettings;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.messaging.ServerMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.service.CoLocatorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import stubs.colocator.CoLocatorServerStub;
import stubs.host.Await;
import stubs.host.CoLocatorStart;
import stubs.host.Device;

/**
 * The sensors as the service starts them, with settings from the CoLocator stand-in and each
 * sighting sent to it at once (radio silence 0).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * Separate from the port the service tests use.
     */
    static final int PORT = 18444;
    /**
     * The id the stub hands to the service. The advertising test reads it back out of the
     * advertised bytes.
     */
    static final UUID ID = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    /**
     * The UUID placed in the fake iBeacon record in the Bluetooth test.
     */
    static final UUID BEACON = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private Application app;
    private CoLocatorServerStub server;
    private ServiceController<CoLocatorService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.feed(app);
    }

    @After
    public void tearDown() throws Exception {
        // controller is still null if startWith failed before starting the service. The service is
        // destroyed before its server is stopped.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    /**
     * Arguments are read in pairs as key, value. An odd count makes keysAndValues[i + 1] throw.
     * radioSilence is put first, so a caller's own radioSilence pair replaces it. For example,
     * startWith("wifiInterval", "2000") gives {radioSilence=0, wifiInterval=2000}.
     */
    private void startWith(String... keysAndValues) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("radioSilence", "0");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The stub is started before the service, so its settings are ready for the service's
        // connection.
        server = CoLocatorServerStub.start(PORT, ID, CoLocatorServerStub.settings(values));
        controller = CoLocatorStart.startService(app, PORT);
    }

    private void push(AndroidSettings settings) {
        // Sends the encoded ServerMessage, carrying only androidSettings, to every connected
        // client.
        server.broadcast(new ServerMessage.Builder().androidSettings(settings).build().toByteArray());
    }

    /**
     * Adds up entries of one kind across all received batches. Any name other than wifi, location
     * or bluetooth falls through to iBeacon entries, and that is how "ibeacon" is counted.
     */
    private int count(String what) {
        int count = 0;
        for (ClientMessage message : server.received) {
            count += "wifi".equals(what) ? message.wifiMessage.size()
                    : "location".equals(what) ? message.locationMessage.size()
                    : "bluetooth".equals(what) ? message.bluetoothMessage.size() : message.ibeaconMessage.size();
        }
        return count;
    }

    /**
     * The scan triggers waiting on the Wi-Fi scanner's looper: one while a single loop runs.
     */
    private int triggers() {
        // Reaches the private wifiScanner of the service's engine through reflection, and takes
        // the handler its triggers are posted to.
        Handler scanner = ((net.pelvevik.androidcolocator.wifi.WifiScanner) ReflectionHelpers.getField(controller.get().engine, "wifiScanner")).handler;
        MessageQueue queue = scanner.getLooper().getQueue();
        int count = 0;
        // The queue's own lock is held while walking its private linked list, from mMessages
        // through each next link. Only messages whose target is the scanner's handler are counted.
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                count += m.getTarget() == scanner ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void wifiScansEveryIntervalUntilStoppedOrTurnedOff() throws Exception {
        // The access point is in place before the service starts, so the first scan already finds
        // it.
        Device.accessPoint(app, "00:11:22:33:44:55", "festival", -61, 2437);
        startWith("wifiInterval", "2000");
        // Entry 0 is the device's own Wi-Fi entry, with an empty ssid and rssi 0. The scanned
        // access point is expected as the first entry of the second batch.
        Await.until("the own entry and a scan", () -> count("wifi") >= 2);
        WifiMessage own = server.received.get(0).wifiMessage.get(0);
        assertEquals("", own.ssid);
        assertEquals(0, own.rssi.intValue());
        WifiMessage seen = server.received.get(1).wifiMessage.get(0);
        assertEquals("00:11:22:33:44:55", seen.bssid);
        assertEquals("festival", seen.ssid);
        assertEquals(-61, seen.rssi.intValue());
        assertEquals(2437, seen.frequency.intValue());
        // A further scan past this count shows that the scans repeat at the interval, not just
        // once.
        int scans = count("wifi");
        Await.until("the next scan", () -> count("wifi") > scans);

        // Settings without an interval stop the scans.
        push(new AndroidSettings.Builder().wifiSettings(new AndroidWifiSettings.Builder().enabled(true).build()).build());
        // The first 2500 ms, more than one 2000 ms interval, lets a scan that was already due
        // arrive before the baseline is taken. The next 4500 ms, over two intervals, must then add
        // nothing.
        Device.run(2500);
        int stopped = count("wifi");
        Device.run(4500);
        assertEquals(stopped, count("wifi"));

        // Enabled again, twice, then Wi-Fi off and on: still one trigger loop.
        push(new AndroidSettings.Builder().wifiSettings(new AndroidWifiSettings.Builder().enabled(true).interval(2000L).build()).build());
        push(new AndroidSettings.Builder().wifiSettings(new AndroidWifiSettings.Builder().enabled(true).interval(2000L).build()).build());
        // At least two scans beyond the stopped count show the loop is running again.
        Await.until("scans again", () -> count("wifi") > stopped + 2);
        // Lets time pass before the queue is inspected.
        Device.run(500);
        assertEquals(1, triggers());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A device with Wi-Fi off has no scan results.
        wifi.setWifiEnabled(false);
        // With Wi-Fi off the scan results are emptied, so no entries should follow. The same 2500
        // ms then 4500 ms check as above confirms it.
        shadowOf(wifi).setScanResults(new ArrayList<android.net.wifi.ScanResult>());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        Device.run(2500);
        int off = count("wifi");
        Device.run(4500);
        assertEquals(off, count("wifi"));
        wifi.setWifiEnabled(true);
        // The access point is added again, because the results were cleared above.
        Device.accessPoint(app, "00:11:22:33:44:55", "festival", -61, 2437);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        Await.until("scans after Wi-Fi is back", () -> count("wifi") > off);
        // Turning Wi-Fi off and on again still leaves exactly one trigger waiting.
        assertEquals(1, triggers());
    }

    @Test
    public void geoSettingsStartLocationUpdatesAndEachFixIsSent() throws Exception {
        // With HIGH_ACCURACY the request is expected on the GPS provider. The minimum distance of
        // 25 m shows up in that request.
        startWith("geoMinTime", "0", "geoMinDistance", "25", "geoPriority", "HIGH_ACCURACY");
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Await.until("location updates", () -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        LocationRequest request = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(25f, request.getMinUpdateDistanceMeters(), 0f);

        // The expected accuracy of 8 is not passed here, so it comes from the fix that
        // Device.moveTo produces.
        Device.moveTo(app, 59.9139, 10.7522);
        Await.until("the fix", () -> count("location") == 1);
        // With a radio silence of 0 the fix is sent at once and is in the latest batch.
        ClientMessage message = server.received.get(server.received.size() - 1);
        assertEquals(59.9139, message.locationMessage.get(0).latitude, 1e-9);
        assertEquals(8f, message.locationMessage.get(0).accuracy, 0f);

        // Settings with no geo part stop the updates, so no listener is left registered.
        push(new AndroidSettings.Builder().build());
        Await.until("updates stopped", () -> shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void bluetoothScanSendsSightingsAndBeaconsUntilStopped() throws Exception {
        // A Bluetooth interval in the settings starts a BLE scan.
        startWith("btInterval", "5000");
        Await.until("a BLE scan", () -> !shadowOf(Device.adapter(app).getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // The first sighting has no record. The second carries an iBeacon record with a minor
        // above 32767. The count of exactly one Bluetooth entry shows that the beacon sighting is
        // reported only as an iBeacon entry.
        Device.bleSighting(app, "C0:FF:EE:00:00:01", -70, null);
        Device.bleSighting(app, "B3:AC:00:00:00:01", -58, Device.iBeaconRecord(BEACON, 7, 40000));
        Await.until("both sightings", () -> count("bluetooth") == 1 && count("ibeacon") == 1);
        // The two sightings may arrive in one batch or in two, so every batch is checked.
        for (ClientMessage message : server.received) {
            if (!message.bluetoothMessage.isEmpty()) {
                assertEquals("C0:FF:EE:00:00:01", message.bluetoothMessage.get(0).address);
                assertEquals(-70, message.bluetoothMessage.get(0).rssi.intValue());
            }
            if (!message.ibeaconMessage.isEmpty()) {
                IBeacon beacon = message.ibeaconMessage.get(0);
                assertEquals(BEACON.toString(), beacon.uuid);
                assertEquals(7, beacon.major.intValue());
                assertEquals(40000, beacon.minor.intValue());
                assertEquals(-58, beacon.rssi.intValue());
            }
        }

        // Empty settings stop the scan, which removes its callback.
        push(new AndroidSettings.Builder().build());
        Await.until("the scan stopped", () -> shadowOf(Device.adapter(app).getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void beaconSettingsMakeTheDeviceAdvertiseItsIdUntilStopped() throws Exception {
        // Advertising is turned on and scanning is turned off.
        startWith("btScan", "false", "advertise", "true");
        Await.until("advertising", () -> shadowOf(Device.adapter(app).getBluetoothLeAdvertiser()).getLastAdvertisingData() != null);
        assertEquals(1, shadowOf(Device.adapter(app).getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // Reads the manufacturer-specific data that the advertiser put under this key.
        byte[] data = shadowOf(Device.adapter(app).getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(0x004C);
        assertNotNull(data);
        // Skips the first two bytes and reads the next sixteen as two big-endian longs, the
        // ByteBuffer default, which must rebuild ID.
        ByteBuffer advertised = ByteBuffer.wrap(data, 2, 16);
        assertEquals(ID, new UUID(advertised.getLong(), advertised.getLong()));
        // With btScan false no scan is running alongside the advertising.
        assertTrue(shadowOf(Device.adapter(app).getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Called before the stop is pushed.
        Device.advertisingStarted(app);

        push(new AndroidSettings.Builder().build());
        // Once advertising stops, the shadow's request count falls back to zero.
        Await.until("advertising stopped", () -> shadowOf(Device.adapter(app).getBluetoothLeAdvertiser()).getAdvertisementRequestCount() == 0);
    }
}
