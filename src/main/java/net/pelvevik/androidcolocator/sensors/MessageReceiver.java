package net.pelvevik.androidcolocator.sensors;

import android.os.Handler;

/**
 * A listener of the ServerConnector: it takes the Command messages on its own handler.
 */
public interface MessageReceiver extends Handler.Callback {

    /**
     * The handler that Command messages are sent to, or null while it has none.
     */
    Handler getHandler();

    void stop();
}
