/*
 * Runs a ServerConnector for the service's lifetime: it is created and started in onCreate with a
 * BluetoothAdvertiser that shares it, and destroyed in onDestroy. Bound clients reach the service
 * through LocalBinder and set alias entries.
 */
package net.pelvevik.androidcolocator.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import net.pelvevik.androidcolocator.server.ServerConnector;
import net.pelvevik.androidcolocator.sensors.bluetooth.BluetoothAdvertiser;
import net.pelvevik.androidcolocator.constants.DebugLog;

public class CoLocatorService extends Service {

    private final IBinder binder = new LocalBinder();

    private BluetoothAdvertiser bluetoothAdvertiser;
    public ServerConnector engine;

    private void destroyEngine() {
        if (engine != null) engine.destroy();
    }

    @Override
    public void onCreate() {
        DebugLog.v();

        // Destroys any connector left from an earlier creation before replacing it.
        destroyEngine();


        engine = new ServerConnector(getApplicationContext());
        engine.start();

        // The advertiser is stored both here and on the connector, so the connector can reach it.
        bluetoothAdvertiser = engine.bluetoothAdvertiser = new BluetoothAdvertiser(getApplicationContext(), engine);

    }


    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.v();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.v();

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    public final class LocalBinder extends Binder {

        public CoLocatorService getService() {
            return CoLocatorService.this;
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.v();

        destroyEngine();
    }

    public final void setParameter(String parameterName, String parameterValue) {
        // Requires onCreate to have run, since engine is dereferenced without a null check.
        ServerConnector engine = this.engine;
        engine.aliases.put(parameterName, parameterValue);
        // Push the updated aliases right away when already connected
        if (engine.connected) {
            engine.sendAliases(engine.aliases);
        }
    }
}
