package net.pelvevik.androidcolocator.server;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entries waiting for the server, by id in the order they came. An entry stays until its id is
 * removed, after the server acknowledged the batch that carried it. Entries come from the
 * connector's thread and the scanners' threads alike.
 */
final class MessageQueue {

    private final Map<Integer, Message> pending = new LinkedHashMap<>();
    private int nextId = 0;

    MessageQueue(Context context, Handler handler) {
    }

    /**
     * Keeps a copy: a Message that passed through a Looper is recycled once it is handled.
     */
    synchronized void enqueue(Message message) {
        pending.put(nextId++, Message.obtain(message));
    }

    /**
     * A snapshot of the pending entries by id.
     */
    synchronized Map<Integer, Message> getPendingMessages() {
        return new LinkedHashMap<>(pending);
    }

    synchronized void remove(List<Integer> ids) {
        for (Integer id : ids) {
            pending.remove(id);
        }
    }
}
