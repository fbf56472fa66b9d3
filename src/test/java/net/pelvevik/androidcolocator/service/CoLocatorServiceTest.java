/*
 * Tests the service's ServerConnector against CoLocatorServerStub. It covers the handshake query,
 * the storing and replaying of the server's id and settings in SharedPreferences, batching and
 * acknowledgement of queued entries, aliases from setParameter, reconnection with a growing delay,
 * doze handling, debug stats broadcasts and teardown. Tests reach the connector through its
 * handler, where dispatch queues entries on its looper, and through reflection on private fields.
 * Each waits with Await. tearDown null-checks both controller and server, because some tests start
 * the stub late or never, and one clears controller itself.
 */
package net.pelvevik.androidcolocator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketState;
import com.squareup.wire.Wire;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.constants.ActionType;
import net.pelvevik.androidcolocator.constants.ConfigKey;
import net.pelvevik.androidcolocator.constants.MessageType;
import net.pelvevik.androidcolocator.messaging.AliasMessage;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.ServerMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.server.ServerConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.colocator.CoLocatorServerStub;
import stubs.host.Await;
import stubs.host.CoLocatorStart;
import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class CoLocatorServiceTest {

    /**
     * Separate from the port the sensor tests use.
     */
    static final int PORT = 18443;
    static final UUID ID = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");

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
        // Debugging is set through a static method, so it is switched off here to keep it from
        // carrying into the next test.
        CoLocator.setDebugging(false);
        if (controller != null) {
            controller.destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Pairs of key and value. A repeated key keeps its last value, and an odd count throws.
     */
    static Map<String, String> values(String... keysAndValues) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    private ServerConnector start() throws Exception {
        // Returns only once the connector's looper is running, so dispatch and the reflective
        // reads find their fields set.
        controller = CoLocatorStart.startService(app, PORT);
        final ServerConnector engine = controller.get().engine;
        // onLooperPrepared sets the reconnector after the handler.
        Await.until("the connector's looper", () -> ReflectionHelpers.getField(engine, "reconnector") != null);
        return engine;
    }

    private static void dispatch(ServerConnector engine, MessageType type, Object entry) {
        // The message's what is the type's code and its obj is the entry. It is handled on the
        // connector's looper.
        engine.handler.sendMessage(Message.obtain(engine.handler, type.code, entry));
    }

    private static WifiMessage wifi(String bssid) {
        // Every field except bssid is fixed, so the bssid alone tells entries apart.
        return new WifiMessage.Builder().bssid(bssid).ssid("x").rssi(-50).frequency(2412).timestamp(1L).build();
    }

    /**
     * Lists the bssids in the order received across all batches. An entry sent twice appears
     * twice, which the batch test relies on.
     */
    private List<String> bssids() {
        List<String> bssids = new ArrayList<>();
        for (ClientMessage message : server.received) {
            for (WifiMessage wifi : message.wifiMessage) {
                bssids.add(wifi.bssid);
            }
        }
        return bssids;
    }

    private SharedPreferences prefs() {
        // The preferences file the connector writes its id, URI and settings to.
        return app.getSharedPreferences(ConfigKey.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
    }

    @Test
    public void startConnectsWithTheDeviceParameters() throws Exception {
        // The model and the id contain spaces, a quote and a #. The expected query shows spaces in
        // the model turned into dashes, and the quote, space and # dropped from the id while / is
        // kept.
        ShadowBuild.setModel("moto g(7) power+");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1'b2 c3#/d4");
        // A stub with neither an id nor settings.
        server = CoLocatorServerStub.start(PORT, null, null);

        final ServerConnector engine = start();
        Await.until("a connection", () -> engine.connected);

        // The server decodes the query once.
        assertEquals("/colocator?model=moto-g(7)-power+&os=android&version=35&androidid=a1b2c3/d4"
                + "&networkType=WIFI&libVersion=2.0.4", URLDecoder.decode(server.handshakes.get(0), "UTF-8"));
        // The URI is stored as wss with the test port and the /colocator path.
        assertEquals("wss://localhost:" + PORT + "/colocator", prefs().getString(ConfigKey.URI.toString(), null));
    }

    @Test
    public void settingsAreStoredReplayedAndTheIdGoesIntoTheNextConnection() throws Exception {
        // The balanced priority leads to requests on the network provider, and geoMinTime 5000
        // becomes their interval.
        server = CoLocatorServerStub.start(PORT, ID, CoLocatorServerStub.settings(values(
                "radioSilence", "60000", "geoMinTime", "5000", "geoMinDistance", "25", "geoPriority", "BALANCED_POWER_ACCURACY")));
        ServerConnector engine = start();
        Await.until("the stored id", () -> prefs().getString(ConfigKey.COLOCATOR_ID.toString(), null) != null);
        // The id comes alone first; the settings message after it overwrites the stored copy.
        Await.until("the stored settings", () -> stored().androidSettings != null);
        assertEquals(ID.toString(), prefs().getString(ConfigKey.COLOCATOR_ID.toString(), null));
        // The connector also holds the id as a parsed UUID.
        assertEquals(ID, engine.deviceId);
        // Destroyed once the settings are applied, so that no late request outlives the looper.
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Await.until("geo settings", () -> !shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // The service is destroyed and the stub stopped, so the next start has no server to
        // answer.
        controller.destroy();
        server.stop();

        // The next start replays the stored settings before any server answers.
        engine = start();
        Await.until("replayed geo settings", () -> !shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(5000, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

        // This stub sends no settings. The id in the handshake can only come from storage.
        server = CoLocatorServerStub.start(PORT, ID, null);
        final ServerConnector second = engine;
        Await.until("a connection", () -> second.connected);
        // The handshake is passed as the failure message. The stored id goes just before
        // networkType in the query.
        assertTrue(server.handshakes.get(0), server.handshakes.get(0).endsWith("&id=" + ID + "&networkType=WIFI&libVersion=2.0.4"));
    }

    private ServerMessage stored() throws IOException {
        // The stored copy is a Base64 string of an encoded ServerMessage. It is decoded back to
        // bytes and parsed.
        String stored = prefs().getString(ConfigKey.STORED_SETTINGS.toString(), "");
        return new Wire().parseFrom(Base64.decode(stored, Base64.DEFAULT), ServerMessage.class);
    }

    /**
     * Waits until the connector applied the server's radio silence: an entry dispatched while the
     * settings frame is still being read waits for the next send.
     */
    private static void awaitRadioSilence(ServerConnector engine, long millis) throws Exception {
        // The field comes back as a boxed Long, and equals compares it by value with the boxed
        // millis. Comparing with == would compare object identity instead.
        Await.until("the radio silence", () -> ReflectionHelpers.getField(engine, "radioSilenceMillis").equals(millis));
    }

    @Test
    public void entriesGoOutInOneBatchAndLeaveTheQueueOnceAcknowledged() throws Exception {
        // A two-second radio silence holds entries dispatched close together, so they go out in
        // one batch.
        server = CoLocatorServerStub.start(PORT, null, CoLocatorServerStub.settings(values("radioSilence", "2000")));
        final ServerConnector engine = start();
        Await.until("a connection", () -> engine.connected);
        awaitRadioSilence(engine, 2000);
        // Lets messages sent on connecting arrive before the baseline count is taken.
        Device.run(500);
        int before = server.received.size();

        dispatch(engine, MessageType.WIFI, wifi("00:00:00:00:00:01"));
        dispatch(engine, MessageType.WIFI, wifi("00:00:00:00:00:02"));
        Await.until("a batch", () -> server.received.size() > before);
        // Runs past one more silence period. A resend of the two entries would then show in
        // bssids.
        Device.run(2500);

        ClientMessage batch = server.received.get(before);
        assertEquals(2, batch.wifiMessage.size());
        assertNotNull(batch.sentTime);
        // The batch carries the battery level and capabilities of the fake device as they are read
        // when the batch is sent.
        assertEquals(Integer.valueOf(87), batch.battery.battery);
        assertTrue(batch.capability.hasBle);
        // Acknowledged entries are not sent again with later batches.
        assertEquals(2, bssids().size());

        // The level changes before the next entry. The second batch has the new value and no
        // capability, so capability was not repeated.
        Device.battery(app, 55);
        dispatch(engine, MessageType.WIFI, wifi("00:00:00:00:00:03"));
        Await.until("a second batch", () -> bssids().size() == 3);
        ClientMessage second = server.received.get(server.received.size() - 1);
        assertEquals(Integer.valueOf(55), second.battery.battery);
        assertNull(second.capability);
    }

    @Test
    public void parametersGoOutAsAliasesNowAndOnEveryNewConnection() throws Exception {
        // A radio silence of 0 from the last run, replayed at the start, so that the aliases sent
        // on connecting do not race the server's settings frame.
        ServerMessage silence = CoLocatorServerStub.settings(values("radioSilence", "0"));
        // commit writes the settings synchronously, so they are already stored when the service
        // starts and replays them.
        prefs().edit().putString(ConfigKey.STORED_SETTINGS.toString(), Base64.encodeToString(silence.toByteArray(), Base64.DEFAULT)).commit();
        final ServerConnector engine = start();
        // The host app binds to the service, as Android hands it the binder that onBind returns.
        Intent intent = new Intent(app, CoLocatorService.class);
        // Registers the binder from onBind as the one that bindService hands out for this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
        // A one-element array lets the anonymous connection store the service it receives.
        final CoLocatorService[] bound = new CoLocatorService[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = ((CoLocatorService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected. Until then bound[0] is null.
        shadowOf(Looper.getMainLooper()).idle();

        // Set before the connection: kept, and sent once connected.
        bound[0].setParameter("team", "blue");
        // The stub starts only after the first parameter is set, so that alias has to be kept and
        // sent on connecting.
        server = CoLocatorServerStub.start(PORT, null, silence);
        Await.until("the first alias", () -> aliases("team", "blue") > 0);

        // Set while connected: sent at once.
        bound[0].setParameter("zone", "stage");
        Await.until("the second alias", () -> aliases("zone", "stage") > 0);

        // The server drops the connection: the connector comes back and sends both again.
        final int team = aliases("team", "blue");
        final int zone = aliases("zone", "stage");
        // The stub closes the connection from its side.
        server.getConnections().iterator().next().close();
        Await.until("the aliases again", () -> aliases("team", "blue") > team && aliases("zone", "stage") > zone);
        // After reconnecting, the delay is back to 1000 ms, as in the test with the server down.
        assertEquals(1000L, ((Long) ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "reconnector"), "delayMillis")).longValue());
    }

    private int aliases(String key, String value) {
        int count = 0;
        for (ClientMessage message : server.received) {
            for (AliasMessage alias : message.alias) {
                if (alias.key.equals(key) && alias.value.equals(value)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void whileTheServerIsDownTheConnectorRetriesWithAGrowingDelay() throws Exception {
        // No stub runs, so each connection attempt fails and the reconnector's delay grows.
        final ServerConnector engine = start();
        final Object reconnector = ReflectionHelpers.getField(engine, "reconnector");
        // Waits until the delay has grown from its starting value to at least 4000 ms.
        Await.until("a longer delay", () -> (Long) ReflectionHelpers.getField(reconnector, "delayMillis") >= 4000);
        assertFalse(engine.connected);

        server = CoLocatorServerStub.start(PORT, null, null);
        Await.until("a connection", () -> engine.connected);
        // A successful connection resets the delay.
        assertEquals(1000L, ((Long) ReflectionHelpers.getField(reconnector, "delayMillis")).longValue());
    }

    @Test
    public void aReconnectInDozeClosesTheStillOpenSocket() throws Exception {
        // With a radio silence of 0, a dispatched entry is sent at once.
        server = CoLocatorServerStub.start(PORT, null, CoLocatorServerStub.settings(values("radioSilence", "0")));
        final ServerConnector engine = start();
        Await.until("a connection", () -> engine.connected);
        awaitRadioSilence(engine, 0);
        // Keeps the open socket so its state can be checked after the reconnect.
        WebSocket old = ReflectionHelpers.getField(engine, "socket");

        // The next send finds the device in doze and marks the open connection down.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        dispatch(engine, MessageType.WIFI, wifi("00:00:00:00:00:01"));
        // A second handshake shows that a new connection was made.
        Await.until("the reconnect", () -> server.handshakes.size() == 2 && engine.connected);
        // Closed before the new one was made, not left open beside it.
        assertNotEquals(WebSocketState.OPEN, old.getState());
        // The entry dispatched in doze still arrives, over the new connection.
        Await.until("the entry", () -> bssids().contains("00:00:00:00:00:01"));
    }

    @Test
    public void debuggingBroadcastsTheStats() throws Exception {
        // Turned on before the service starts.
        CoLocator.setDebugging(true);
        server = CoLocatorServerStub.start(PORT, null, CoLocatorServerStub.settings(values("radioSilence", "0")));
        final ServerConnector engine = start();
        Await.until("a connection", () -> engine.connected);
        awaitRadioSilence(engine, 0);
        dispatch(engine, MessageType.WIFI, wifi("00:00:00:00:00:01"));
        Await.until("the entry", () -> bssids().size() == 1);

        Intent last = null;
        // Keeps the last stats broadcast. It carries connected as a string and messagesSent as an
        // int.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ActionType.BROADCAST_ACTION_STATS.toString().equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals("true", last.getStringExtra("connected"));
        assertTrue(last.getIntExtra("messagesSent", 0) >= 1);
    }

    @Test
    public void destroyingTheServiceStopsEverything() throws Exception {
        // These settings start location updates, a BLE scan and advertising, so destroying the
        // service has each of them to stop.
        server = CoLocatorServerStub.start(PORT, ID, CoLocatorServerStub.settings(values(
                "radioSilence", "0", "geoPriority", "HIGH_ACCURACY", "btInterval", "5000", "advertise", "true")));
        final ServerConnector engine = start();
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Await.until("location updates", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Await.until("a BLE scan", () -> !shadowOf(Device.adapter(app).getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The advertiser's transmitter field is set while advertising runs.
        Await.until("advertising", () -> ReflectionHelpers.getField(engine.bluetoothAdvertiser, "transmitter") != null);

        controller.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        controller = null;
        Await.until("the socket closed", () -> server.getConnections().isEmpty());
        // The engine is a thread. join waits up to five seconds for it to end.
        engine.join(5000);
        assertFalse(engine.isAlive());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(Device.adapter(app).getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Stopping clears the advertiser's transmitter.
        assertNull(ReflectionHelpers.getField(engine.bluetoothAdvertiser, "transmitter"));
    }
}
