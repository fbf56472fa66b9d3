/*
 * The advertiser registers itself with the ServerConnector and receives Command messages on a
 * Handler bound to the connector's looper. A beacon settings message always stops any current
 * transmitter first, then starts a new one only when advertise is true. Advertising needs the
 * connector's deviceId and transmission support on the device. Otherwise startAdvertising logs and
 * returns. The only state is the current transmitter, and null means not advertising.
 */
package net.pelvevik.androidcolocator.sensors.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

import net.pelvevik.androidcolocator.constants.Command;
import net.pelvevik.androidcolocator.constants.DebugLog;
import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.sensors.MessageReceiver;
import net.pelvevik.androidcolocator.server.ServerConnector;

/**
 * Advertises this device's CoLocator id as an iBeacon while the beacon settings ask for it. STOP_BT,
 * STOP_ALL and stop() end it. Runs on the connector's looper.
 */
public final class BluetoothAdvertiser implements MessageReceiver {

    /**
     * Layout handed to the beacon parser that shapes the transmitted frame. It is package-visible
     * for reuse.
     */
    static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * Passed to setTxPower on every beacon this class advertises.
     */
    static final int TX_POWER = -59;

    private final Context context;
    private final ServerConnector mParent;
    private final Handler handler;
    private BeaconTransmitter transmitter;

    public BluetoothAdvertiser(Context context, ServerConnector parent) {
        this.context = context;
        mParent = parent;
        // The handler runs on the connector's looper, so handleMessage and stop run on that thread
        // when messages are delivered.
        handler = new Handler(parent.getLooper(), this);
        // Registering here means the object is reachable from the connector as soon as the
        // constructor returns.
        parent.addListener(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == Command.BT_SETTINGS_MESSAGE.code) {
            AndroidBeaconSettings settings = (AndroidBeaconSettings) msg.obj;
            // Stopping first ensures a repeated settings message replaces the transmitter instead
            // of leaving an earlier one running.
            stop();
            // advertise is a nullable Boolean, so a missing value counts as false.
            if (settings.advertise != null && settings.advertise) {
                startAdvertising();
            }
        } else if (msg.what == Command.STOP_BT.code || msg.what == Command.STOP_ALL.code) {
            stop();
        }
        return true;
    }

    private void startAdvertising() {
        // The id comes from the server; until then there is nothing to advertise.
        if (mParent.deviceId == null
                || BeaconTransmitter.checkTransmissionSupported(context) != BeaconTransmitter.SUPPORTED) {
            DebugLog.log();
            return;
        }
        DebugLog.log();
        // The device id becomes the first identifier. The second and third are fixed at "0", so
        // every device differs only in id1.
        Beacon beacon = new Beacon.Builder()
                .setId1(mParent.deviceId.toString())
                .setId2("0")
                .setId3("0")
                .setManufacturer(BluetoothScanner.IBEACON_MANUFACTURER)
                .setTxPower(TX_POWER)
                .build();
        // A new transmitter is created on each start. stop() drops the previous one to null.
        transmitter = new BeaconTransmitter(context, new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
        transmitter.startAdvertising(beacon);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void stop() {
        if (transmitter != null) {
            DebugLog.log();
            transmitter.stopAdvertising();
            // Clearing the field makes a second stop() a no-op.
            transmitter = null;
        }
    }
}
