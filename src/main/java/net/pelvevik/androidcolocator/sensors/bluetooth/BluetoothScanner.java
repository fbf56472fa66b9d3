/*
 * The scanner registers with the ServerConnector and takes Command messages on a Handler bound to
 * the connector's looper. A beacon settings message always stops any running scan, then starts a
 * new one only when enabled is true. Each scan result is timestamped once and then checked for
 * Apple manufacturer data. If parseIBeacon accepts that data, an IBeacon message is sent.
 * Otherwise the device address is sent as a Bluetooth message. Both go straight through the
 * connector's handler. The scanner field is non-null only while a scan is running.
 */
package net.pelvevik.androidcolocator.sensors.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.pelvevik.androidcolocator.constants.Command;
import net.pelvevik.androidcolocator.constants.DebugLog;
import net.pelvevik.androidcolocator.constants.MessageType;
import net.pelvevik.androidcolocator.constants.TimeUtil;
import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.sensors.MessageReceiver;
import net.pelvevik.androidcolocator.server.ServerConnector;

/**
 * Runs on the connector's looper. Beacon settings with scanning enabled start a Bluetooth LE scan;
 * an iBeacon frame goes to the connector as an IBeacon message, any other sighting as a Bluetooth
 * message. STOP_BT and STOP_ALL stop the scan.
 */
public final class BluetoothScanner extends ScanCallback implements MessageReceiver {

    // Apple's company id, which iBeacon frames carry in their manufacturer data
    static final int IBEACON_MANUFACTURER = 0x004C;

    /**
     * Stored for the system service lookup and for TimeUtil timestamps.
     */
    private final Context context;
    private final ServerConnector mParent;
    private final Handler handler;
    /**
     * Non-null only between a successful startScan and stop(), so stop() can tell whether there is
     * a scan to end.
     */
    private BluetoothLeScanner scanner;

    public BluetoothScanner(Context context, ServerConnector parent) {
        this.context = context;
        mParent = parent;
        handler = new Handler(parent.getLooper(), this);
        parent.addListener(this);
    }

    /**
     * The iBeacon of a manufacturer data block: 0x02 0x15, a 16-byte UUID, major and minor as
     * big-endian unsigned shorts, then the transmit power. Null for any other data.
     */
    static IBeacon parseIBeacon(byte[] data, int rssi, long timestamp) {
        // 23 bytes are the 2 prefix bytes, 16 for the UUID, 2 each for major and minor, and 1 for
        // power. Shorter data or a different prefix yields null.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        // The buffer starts at offset 2 with a limit of 22 and uses the default big-endian order.
        // The two longs and two shorts read below consume exactly those 20 bytes.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        return new IBeacon.Builder()
                .uuid(uuid.toString())
                .major(buffer.getShort() & 0xFFFF)
                .minor(buffer.getShort() & 0xFFFF)
                .rssi(rssi)
                .timestamp(timestamp)
                .build();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == Command.BT_SETTINGS_MESSAGE.code) {
            AndroidBeaconSettings settings = (AndroidBeaconSettings) msg.obj;
            // Stopping first means a repeated settings message restarts the scan rather than
            // starting a second one.
            stop();
            // enabled is a nullable Boolean, so a missing value counts as false.
            if (settings.enabled != null && settings.enabled) {
                startScan();
            }
        } else if (msg.what == Command.STOP_BT.code || msg.what == Command.STOP_ALL.code) {
            stop();
        }
        return true;
    }

    private void startScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // The scanner is null while Bluetooth is off.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            DebugLog.log();
            return;
        }
        try {
            DebugLog.log();
            // This object is its own ScanCallback, so results arrive in onScanResult below.
            scanner.startScan(this);
        } catch (SecurityException e) {
            DebugLog.logError();
            // Cleared so that stop() will not call stopScan on a scan that never started.
            scanner = null;
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // One timestamp is taken before the branch, so both message kinds carry the time of this
        // callback.
        long timestamp = TimeUtil.getTimestamp(context);
        ScanRecord record = result.getScanRecord();
        // With no scan record, or no data under IBEACON_MANUFACTURER, parseIBeacon is skipped or
        // returns null and the sighting falls through to a plain Bluetooth message.
        IBeacon beacon = record == null ? null
                : parseIBeacon(record.getManufacturerSpecificData(IBEACON_MANUFACTURER), result.getRssi(), timestamp);
        android.os.Message message;
        if (beacon != null) {
            // The message is obtained even when the connector's handler is null, but it is then
            // never dispatched.
            message = Message.obtain(mParent.handler, MessageType.IBEACON.code, beacon);
        } else {
            message = Message.obtain(mParent.handler, MessageType.BLUETOOTH.code, new Bluetooth.Builder()
                    .address(result.getDevice().getAddress())
                    .rssi(result.getRssi())
                    .timestamp(timestamp)
                    .build());
        }
        if (mParent.handler != null) {
            // dispatchMessage runs the connector's handling on the calling thread at once instead
            // of queueing it on the handler's looper.
            mParent.handler.dispatchMessage(message);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Only logged. The scanner field is not cleared here, so stop() will still call stopScan.
        DebugLog.logError();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void stop() {
        if (scanner != null) {
            DebugLog.log();
            try {
                // Failures while stopping are logged and swallowed, and the field is cleared
                // either way.
                scanner.stopScan(this);
            } catch (SecurityException | IllegalStateException e) {
                DebugLog.logError();
            }
            scanner = null;
        }
    }
}
