/*
 * The location scanner registers with the ServerConnector and takes Command messages on a Handler
 * bound to the connector's looper. A geo settings message fills any null setting from the
 * AndroidGeoSettings defaults. It then stops any earlier updates and requests new ones from the
 * provider that providerFor picks, with callbacks delivered on the same looper. Each fix becomes a
 * LocationMessage sent straight through the connector's handler. The stop commands and stop()
 * remove this listener.
 */
package net.pelvevik.androidcolocator.sensors.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.pelvevik.androidcolocator.constants.Command;
import net.pelvevik.androidcolocator.constants.DebugLog;
import net.pelvevik.androidcolocator.constants.MessageType;
import net.pelvevik.androidcolocator.constants.TimeUtil;
import net.pelvevik.androidcolocator.messaging.AndroidGeoSettings;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.sensors.MessageReceiver;
import net.pelvevik.androidcolocator.server.ServerConnector;

/**
 * Runs on the connector's looper. Geo settings start location updates with their minTime,
 * minDistance and priority; each fix goes to the connector as a LocationMessage. STOP_GEO and
 * STOP_ALL stop the updates.
 */
public final class LocationScanner implements MessageReceiver, LocationListener {

    private final Context context;
    private final ServerConnector mParent;
    private final LocationManager locationManager;
    private final Handler handler;

    public LocationScanner(Context context, ServerConnector parent) {
        this.context = context;
        mParent = parent;
        // Fetched once and kept for the object's lifetime. requestLocationUpdates and
        // removeUpdates both go through it.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler(parent.getLooper(), this);
        parent.addListener(this);
    }

    /**
     * The provider that serves a priority: GPS for high accuracy, the passive provider for no
     * power, the network otherwise.
     */
    static String providerFor(AndroidGeoSettings.Priority priority) {
        // Switching on a null priority would throw. handleMessage substitutes DEFAULT_PRIORITY
        // before calling, so only non-null values reach this method.
        switch (priority) {
            case HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                // Any priority other than the two above, including ones added later, falls back to
                // the network provider.
                return LocationManager.NETWORK_PROVIDER;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == Command.GEO_SETTINGS_MESSAGE.code) {
            AndroidGeoSettings settings = (AndroidGeoSettings) msg.obj;
            // Each setting falls back to its own default independently, so a message that only
            // sets the priority still gets the default minTime and minDistance.
            long minTime = settings.minTime != null ? settings.minTime : AndroidGeoSettings.DEFAULT_MINTIME;
            int minDistance = settings.minDistance != null ? settings.minDistance : AndroidGeoSettings.DEFAULT_MINDISTANCE;
            AndroidGeoSettings.Priority priority = settings.priority != null ? settings.priority : AndroidGeoSettings.DEFAULT_PRIORITY;

            // Removing this listener first means a new settings message replaces the earlier
            // request instead of adding a second one.
            stop();
            DebugLog.log();
            try {
                // Passing the handler's looper makes onLocationChanged run on the connector's
                // looper. minTime and minDistance are passed unchanged.
                locationManager.requestLocationUpdates(providerFor(priority), minTime, minDistance,
                        this, handler.getLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No location permission, or no such provider on this device.
                DebugLog.logError();
            }
        } else if (msg.what == Command.STOP_GEO.code || msg.what == Command.STOP_ALL.code) {
            stop();
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The timestamp comes from TimeUtil at the time of delivery, not from the Location.
        // Accuracy is widened from float into the message's Float field.
        LocationMessage message = new LocationMessage.Builder()
                .latitude(location.getLatitude())
                .longitude(location.getLongitude())
                .accuracy(location.getAccuracy())
                .timestamp(TimeUtil.getTimestamp(context))
                .build();
        if (mParent.handler != null) {
            // The message goes to the connector synchronously on this looper. It is dropped when
            // the connector has no handler.
            mParent.handler.dispatchMessage(Message.obtain(mParent.handler, MessageType.LOCATION.code, message));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void stop() {
        DebugLog.log();
        // Called without checking for an active request, so stop() runs the same way whether or
        // not updates were requested.
        locationManager.removeUpdates(this);
    }
}
