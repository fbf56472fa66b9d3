package net.pelvevik.androidcolocator.constants;

import android.content.Context;

/**
 * Times sent to the server, in milliseconds since the epoch.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * When a sighting was made.
     */
    public static long getTimestamp(Context context) {
        return System.currentTimeMillis();
    }

    /**
     * When a ClientMessage is sent.
     */
    public static long currentTime(Context context) {
        return System.currentTimeMillis();
    }
}
