package net.pelvevik.androidcolocator.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.pelvevik.androidcolocator.constants.Command;
import net.pelvevik.androidcolocator.constants.DebugLog;
import net.pelvevik.androidcolocator.constants.MessageType;
import net.pelvevik.androidcolocator.constants.TimeUtil;
import net.pelvevik.androidcolocator.messaging.AndroidWifiSettings;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.sensors.MessageReceiver;
import net.pelvevik.androidcolocator.server.ServerConnector;

/**
 * Scans on its own looper thread, which run() starts. The same object also receives system Wi-Fi
 * broadcasts and forwards each access point seen to the parent as a WifiMessage.
 */
public final class WifiScanner extends BroadcastReceiver implements Runnable,
        MessageReceiver {

    /**
     * Milliseconds between scans; 30 * 1000 is 30 s. The same default applies when settings carry
     * no interval.
     */
    private long interval = 30 * 1000;

    private final WifiManager mWifiManager;
    private final ServerConnector mParent;

    /**
     * Null until run() has prepared the looper on the scanner thread.
     */
    public Handler handler;

    private volatile boolean enabled;

    /**
     * Set only when this class calls startScan, so results broadcasts from scans started elsewhere
     * are ignored.
     */
    private volatile boolean scanRequested;

    private final Context context;

    public WifiScanner(Context context, ServerConnector parent) {
        mParent = parent;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.context = context;

        // With no handler argument, onReceive runs on the main thread, not the scanner thread.
        context.registerReceiver(this, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        context.registerReceiver(this, new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * Blocks another startScan until the delayed runnable clears it one interval later, so at most
     * one scan starts per interval. Cancelling the runnable clears it too.
     */
    volatile boolean scanInProgress = false;

    // Runs on the scanner thread and, for Wi-Fi state broadcasts, on the main thread.
    private synchronized void performScan() {
        if (!scanInProgress && enabled && mWifiManager != null) {
            try {
                DebugLog.log();

                scanInProgress = true;
                scanRequested = true;
                mWifiManager.startScan();
            } catch (Exception e) {
                DebugLog.log();
            }
        }

        // Rescheduled whenever enabled, even if no scan was started, which keeps the trigger loop
        // going. The loop ends at the first trigger after enabled turns false. The runnable goes
        // as a WIFI_TRIGGER message, so that cancelScheduledScan removes it too.
        if (enabled) {
            Message trigger = Message.obtain(handler, new Runnable() {
                @Override
                public void run() {
                    // Cleared on the timer rather than on results, so a lost results broadcast
                    // does not stop later scans.
                    scanInProgress = false;
                    if (handler != null)
                        handler.sendMessage(Message.obtain(handler,
                            Command.WIFI_TRIGGER.code));
                }
            });
            trigger.what = Command.WIFI_TRIGGER.code;
            handler.sendMessageDelayed(trigger, interval);
        }
    }

    @Override
    public final Handler getHandler() {
        return handler;
    }

    @Override
    public final void stop() {
        DebugLog.log();
        cancelScheduledScan();
    }

    /**
     * Cancel any existing scan schedules.
     */
    public final synchronized void cancelScheduledScan() {
        DebugLog.log();

        if (handler != null) {
            try {
                // Removes queued WIFI_TRIGGER messages, the delayed runnable of performScan too.
                handler.removeMessages(Command.WIFI_TRIGGER.code);
                scanInProgress = false;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {

        if (msg.what == Command.OFFLINE_MESSAGE.code) {
            DebugLog.log();
        }

        else if (msg.what == Command.ONLINE_MESSAGE.code) {
            DebugLog.log();

        }

        else if (msg.what == Command.WIFI_SETTINGS_MESSAGE.code) {
            AndroidWifiSettings settings = (AndroidWifiSettings) msg.obj;
            DebugLog.log();

            // If we're already scanning, stop.
            cancelScheduledScan();

            // A missing enabled counts as false. A missing interval also disables scanning and
            // restores the 30 s default.
            enabled = settings.enabled != null ? settings.enabled : false;
            if (settings.interval == null) {
                interval = 30 * 1000;
                enabled = false;
            } else {
                interval = settings.interval;
            }

            if (mWifiManager != null &&
                    mWifiManager.isWifiEnabled() &&
                    enabled) {

                // Sent once per settings update, before scanning starts: the device's own MAC as
                // bssid, with empty SSID and zero rssi and frequency.
                WifiMessage message = new WifiMessage.Builder()
                        .bssid(mWifiManager.getConnectionInfo().getMacAddress())
                        .ssid("")
                        .rssi(0)
                        .frequency(0)
                        .timestamp(TimeUtil.getTimestamp(context))
                        .build();

                Message parentMessage = Message.obtain(mParent.handler,
                        MessageType.WIFI.code, message);

                if (mParent.handler != null && parentMessage != null) {
                    DebugLog.log();
                    // dispatchMessage runs the parent's handling synchronously on the calling
                    // thread instead of queuing it on the parent's looper.
                    mParent.handler.dispatchMessage(parentMessage);
                }

                performScan();
            }
        }

        else if (msg.what == Command.WIFI_TRIGGER.code) {
            performScan();
        }

        else if (msg.what == Command.STOP_WIFI.code ||
                msg.what == Command.STOP_ALL.code) {
            stop();
            // stop() removed the pending trigger; with enabled false nothing schedules another.
            enabled = false;
        }

        return true;
    }

    /**
     * OnReceive handles android broadcast receiver calls that WifiScanner is registered to listen for.
     * WifiScanner is registered to listen for wi-fi state change and wi-fi scan results.
     * Wifi scan results are extracted and new WifiMessages (containing the scan results' data) are created for further processing.
     *
     */
    @Override
    public final void onReceive(Context c, Intent intent) {
        try {
            String action = intent.getAction();

            // A null action throws here and is caught by the handler below.
            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    if (scanRequested) {
                        // Cleared before reading results, so only one results broadcast is
                        // forwarded per scan request.
                        scanRequested = false;

                        List<ScanResult> results = mWifiManager.getScanResults();

                        DebugLog.log();

                        if (results != null && !results.isEmpty()) {

                            List<WifiMessage> messages = new ArrayList<>();
                            for (ScanResult result : results) {
                                // One message per access point, each stamped when it is built.
                                WifiMessage message = new WifiMessage.Builder()
                                        .bssid(result.BSSID)
                                        .ssid(result.SSID)
                                        .rssi(result.level)
                                        .frequency(result.frequency)
                                        .timestamp(TimeUtil.getTimestamp(context))
                                        .build();

                                // Send each message separately

                                Message parentMessage = Message.obtain(mParent.handler,
                                        MessageType.WIFI.code, message);

                                if (mParent.handler != null && parentMessage != null) {
                                    mParent.handler.dispatchMessage(parentMessage);
                                }
                            }
                        }
                    }
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    DebugLog.log();

                    // Turning Wi-Fi on restarts scanning only if settings enabled it, because
                    // performScan checks that.
                    if (mWifiManager.isWifiEnabled()) {
                        cancelScheduledScan();
                        performScan();
                    } else {
                        cancelScheduledScan();
                    }

                    break;
            }
        } catch (Exception e) {
            DebugLog.log();
        }
    }

    @Override
    public final void run() {
        DebugLog.log();

        // Looper.prepare throws if this thread already has a looper, so run() must be the body of
        // a fresh thread.
        Looper.prepare();
        handler = new Handler(this);

        // Registered only after the handler exists, so getHandler() already returns it when the
        // parent receives this listener.
        mParent.addListener(this);

        /**
         * The WifiScanner thread does nothing other than hold the looper.
         */
        Looper.loop();
    }

}
