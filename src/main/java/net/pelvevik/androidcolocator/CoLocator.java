package net.pelvevik.androidcolocator;

import android.content.Context;
import android.content.Intent;

import net.pelvevik.androidcolocator.constants.ConfigKey;
import net.pelvevik.androidcolocator.service.CoLocatorService;

/**
 * The SDK's entry: the host app starts the service with its server's URI and may turn on the
 * debugging stats broadcast.
 */
public final class CoLocator {

    private static volatile boolean debugging = false;

    private CoLocator() {
    }

    public static boolean isDebugging() {
        return debugging;
    }

    public static void setDebugging(boolean debugging) {
        CoLocator.debugging = debugging;
    }

    /**
     * Stores the server URI where the connector reads it, then starts CoLocatorService.
     */
    public static void start(Context context, String serverUri) {
        context.getSharedPreferences(ConfigKey.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE)
                .edit()
                .putString(ConfigKey.URI.toString(), serverUri)
                .commit();
        context.startService(new Intent(context, CoLocatorService.class));
    }
}
