package net.pelvevik.androidcolocator.server;

import android.content.Context;
import android.os.Handler;

import net.pelvevik.androidcolocator.constants.DebugLog;

/**
 * Retries the connector's connect() on its looper after delayMillis, unless it is connected by
 * then, doubling the delay while attempts keep failing. connect() resets it on success. The retry
 * goes through a handler of its own, so the connector clearing its handler's callbacks does not
 * drop it.
 */
final class Reconnector {

    static final long MAX_DELAY_MILLIS = 5 * 60 * 1000;

    boolean scheduled = false;
    long delayMillis = 1000;
    Runnable retryTask;
    boolean backingOff = false;

    private final ServerConnector connector;
    private final Handler handler;

    Reconnector(ServerConnector connector, Context context) {
        this.connector = connector;
        this.handler = new Handler(connector.getLooper());
    }

    /**
     * One retry is pending at a time; a call while one is scheduled does nothing.
     */
    synchronized void scheduleReconnect() {
        if (scheduled) {
            return;
        }
        if (backingOff) {
            delayMillis = Math.min(delayMillis * 2, MAX_DELAY_MILLIS);
        }
        backingOff = true;
        scheduled = true;
        DebugLog.log();
        retryTask = new Runnable() {
            @Override
            public void run() {
                synchronized (Reconnector.this) {
                    scheduled = false;
                    retryTask = null;
                }
                // A frame read before the connection reported itself open can have asked for this
                // retry; once connected there is nothing to retry.
                if (!connector.connected) {
                    connector.connect();
                }
            }
        };
        handler.postDelayed(retryTask, delayMillis);
    }

    synchronized void cancel() {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        }
        scheduled = false;
    }
}
