package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.service.CoLocatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import stubs.colocator.CoLocatorServerStub;

/**
 * Start of the CoLocator SDK with Robolectric as its host: CoLocator.start stores the URI of the
 * CoLocator stand-in and starts CoLocatorService, which runs for a while on a device whose
 * battery, ANDROID_ID, Wi-Fi, location and Bluetooth are Robolectric's shadows, fed by Device.
 * The stand-in prints each ClientMessage it receives. Run: mvn -q test -Dtest=CoLocatorStart
 */
@RunWith(RobolectricTestRunner.class)
public class CoLocatorStart {

    static final int PORT = 8443;

    @Test
    public void start() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("radioSilence", "3000");
        settings.put("wifiInterval", "4000");
        settings.put("geoPriority", "HIGH_ACCURACY");
        settings.put("btInterval", "5000");
        settings.put("advertise", "true");
        CoLocatorServerStub server = CoLocatorServerStub.start(PORT, UUID.randomUUID(), CoLocatorServerStub.settings(settings));

        Application app = RuntimeEnvironment.getApplication();
        Device.feed(app);
        Device.accessPoint(app, "00:11:22:33:44:55", "festival-wifi", -61, 2437);

        ServiceController<CoLocatorService> service = startService(app, PORT);

        for (int second = 0; second < 12; second++) {
            Device.moveTo(app, 59.9139 + second / 10000.0, 10.7522);
            Device.bleSighting(app, "C0:FF:EE:00:00:0" + second % 10, -70, null);
            Device.bleSighting(app, "B3:AC:00:00:00:01", -58, Device.iBeaconRecord(UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), 7, second));
            Device.run(1000);
        }
        service.destroy();
        server.stop();
        System.out.println("CoLocator stand-in received " + server.received.size() + " messages");
    }

    /**
     * The SDK's start as the host app calls it, then the service that it asked for, as Android
     * starts it.
     */
    public static ServiceController<CoLocatorService> startService(Application app, int port) {
        CoLocator.start(app, "wss://localhost:" + port + "/colocator");
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(CoLocatorService.class, started).create().startCommand(0, 1);
    }
}
