package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * The device of the CoLocator start and tests: Robolectric's shadows, fed with the input a real
 * device's radios, battery and settings give.
 */
public final class Device {

    private Device() {
    }

    /**
     * Battery at 87 %, an ANDROID_ID, location permissions, a Wi-Fi network, Bluetooth LE on.
     */
    public static void feed(Application app) {
        battery(app, 87);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(app)).setEnabled(true);
    }

    public static void battery(Application app, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    public static BluetoothAdapter adapter(Application app) {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The results of the next Wi-Fi scans: one access point.
     */
    public static void accessPoint(Application app, String bssid, String ssid, int level, int frequency) {
        android.net.wifi.ScanResult accessPoint = new android.net.wifi.ScanResult();
        accessPoint.BSSID = bssid;
        accessPoint.SSID = ssid;
        accessPoint.level = level;
        accessPoint.frequency = frequency;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(accessPoint));
    }

    public static void moveTo(Application app, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * A Bluetooth LE advertisement seen by the running scans; record null for a device that sends
     * none.
     */
    public static void bleSighting(Application app, String address, int rssi, byte[] record) {
        ScanResult result = new ScanResult(adapter(app).getRemoteDevice(address),
                record == null ? null : ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter(app).getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The radio's answer to the advertisements started: each one's callback hears of its success.
     */
    public static void advertisingStarted(Application app) {
        Map<AdvertiseCallback, ?> advertisers = ReflectionHelpers.getField(adapter(app).getBluetoothLeAdvertiser(), "mLegacyAdvertisers");
        for (AdvertiseCallback callback : new ArrayList<>(advertisers.keySet())) {
            callback.onStartSuccess(null);
        }
    }

    /**
     * The advertisement of an iBeacon: Apple's manufacturer data 0x02 0x15, UUID, major, minor,
     * transmit power.
     */
    public static byte[] iBeaconRecord(UUID uuid, int major, int minor) {
        return ByteBuffer.allocate(27).put(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    /**
     * Lets the given time pass: Robolectric's clock moves only when the host moves it, here about
     * in step with real time, so that the background threads' delayed work runs.
     */
    public static void run(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
