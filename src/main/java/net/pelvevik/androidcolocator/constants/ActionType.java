/*
 * Maps each action constant to a fixed dotted string, which toString returns in place of the
 * constant's name.
 */
package net.pelvevik.androidcolocator.constants;

public enum ActionType {
    EXPIRE("net.pelvevik.androidcolocator.EXPIRE"),
    BROADCAST_ACTION_STATS("net.pelvevik.androidcolocator.ServerConnector.stats"),
    ACTION_RECONNECT("net.pelvevik.androidcolocator.RECONNECT"),
    SEND_BATCHED("net.pelvevik.androidcolocator.BATCHED"),
    ACTION_CYCLE_BT_AVERAGING("net.pelvevik.androidcolocator.BT_AVERAGING_CYCLE"),
    GEO("net.pelvevik.androidcolocator.GEO");

    private final String value;

    private ActionType(String value) {
        this.value = value;
    }

    /**
     * Overridden so that concatenation or String.valueOf gives the stored string: EXPIRE prints as
     * its dotted value, not "EXPIRE".
     */
    @Override
    public String toString() {
        return value;
    }
}
