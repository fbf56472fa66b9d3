package stubs.colocator;

import com.squareup.wire.Wire;

import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.messaging.AndroidGeoSettings;
import net.pelvevik.androidcolocator.messaging.AndroidSettings;
import net.pelvevik.androidcolocator.messaging.AndroidWifiSettings;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.GlobalSettings;
import net.pelvevik.androidcolocator.messaging.ServerMessage;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okio.ByteString;

/**
 * Stand-in for the CoLocator server, which can't be had here: a secure WebSocket server on
 * localhost. Each binary frame is decoded as a ClientMessage with the project's own classes,
 * printed, kept in {@link #received} and answered with a text frame, which the connector takes
 * as the acknowledgement of its batch. On each connection it sends the device id it was started
 * with (only to a device that did not give one), then the settings it was started with. Its TLS
 * key is the localhost certificate that android-build.sh makes in target/stubs.
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.colocator.CoLocatorServerStub -Dexec.args="port=8443 radioSilence=2000"
 */
public final class CoLocatorServerStub extends WebSocketServer {

    public static final String KEYSTORE = "target/stubs/localhost.p12";

    public final List<ClientMessage> received = new CopyOnWriteArrayList<>();
    public final List<String> handshakes = new CopyOnWriteArrayList<>();

    private final UUID deviceId;
    private final ServerMessage settings;
    private final CountDownLatch started = new CountDownLatch(1);

    public CoLocatorServerStub(int port, UUID deviceId, ServerMessage settings) throws Exception {
        super(new InetSocketAddress("localhost", port));
        this.deviceId = deviceId;
        this.settings = settings;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(localhostTls()));
    }

    static SSLContext localhostTls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("colocator.stub.keystore", KEYSTORE))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * Starts a server and waits until it listens.
     */
    public static CoLocatorServerStub start(int port, UUID deviceId, ServerMessage settings) throws Exception {
        CoLocatorServerStub server = new CoLocatorServerStub(port, deviceId, settings);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The CoLocator stand-in did not start on port " + port);
        }
        return server;
    }

    /**
     * The settings message from key=value arguments: radioSilence, wifiInterval, geoMinTime,
     * geoMinDistance, geoPriority, btInterval, btScan and advertise. A part whose keys are all
     * missing is left out.
     */
    public static ServerMessage settings(Map<String, String> values) {
        AndroidSettings.Builder android = new AndroidSettings.Builder();
        if (values.containsKey("wifiInterval")) {
            android.wifiSettings(new AndroidWifiSettings.Builder().enabled(true)
                    .interval(Long.parseLong(values.get("wifiInterval"))).build());
        }
        if (values.containsKey("geoMinTime") || values.containsKey("geoPriority")) {
            android.geoSettings(new AndroidGeoSettings.Builder()
                    .minTime(Long.parseLong(values.getOrDefault("geoMinTime", "0")))
                    .minDistance(Integer.parseInt(values.getOrDefault("geoMinDistance", "0")))
                    .priority(AndroidGeoSettings.Priority.valueOf(values.getOrDefault("geoPriority", "HIGH_ACCURACY")))
                    .build());
        }
        if (values.containsKey("btInterval") || values.containsKey("advertise")) {
            android.beaconSettings(new AndroidBeaconSettings.Builder()
                    .enabled(Boolean.parseBoolean(values.getOrDefault("btScan", "true")))
                    .interval(Long.parseLong(values.getOrDefault("btInterval", "10000")))
                    .advertise(Boolean.parseBoolean(values.getOrDefault("advertise", "false")))
                    .build());
        }
        ServerMessage.Builder message = new ServerMessage.Builder().androidSettings(android.build());
        if (values.containsKey("radioSilence")) {
            message.globalSettings(new GlobalSettings.Builder()
                    .radioSilence(Long.parseLong(values.get("radioSilence"))).build());
        }
        return message.build();
    }

    /**
     * The 16 bytes of a UUID, most significant first.
     */
    public static ByteString idBytes(UUID id) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        return ByteString.of(buffer.array());
    }

    @Override
    public void onStart() {
        System.out.println("CoLocator stand-in: listening on wss://localhost:" + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        System.out.println("CoLocator stand-in: connection " + resource);
        handshakes.add(resource);
        // The id goes alone: the connector skips the rest of a message that carries one.
        if (deviceId != null && !resource.contains("&id=")) {
            conn.send(new ServerMessage.Builder()
                    .globalSettings(new GlobalSettings.Builder().id(idBytes(deviceId)).build())
                    .build().toByteArray());
        }
        if (settings != null) {
            conn.send(settings.toByteArray());
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        try {
            ClientMessage message = new Wire().parseFrom(bytes, ClientMessage.class);
            System.out.println("CoLocator stand-in: received " + message);
            received.add(message);
            conn.send("ack");
        } catch (Exception e) {
            System.out.println("CoLocator stand-in: undecodable frame of " + bytes.length + " bytes: " + e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("CoLocator stand-in: text frame " + message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("CoLocator stand-in: closed " + code);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("CoLocator stand-in: error " + e);
    }

    /**
     * Arguments key=value: port (8443), id (a UUID) and the settings keys of settings(Map).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            values.put(pair[0], pair[1]);
        }
        start(Integer.parseInt(values.getOrDefault("port", "8443")),
                values.containsKey("id") ? UUID.fromString(values.get("id")) : null,
                settings(values));
    }
}
