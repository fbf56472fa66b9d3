/*
 * Holds configuration keys, a preference file name and log tags, each as a stored string that
 * toString returns instead of the constant name.
 */
package net.pelvevik.androidcolocator.constants;

public enum ConfigKey {
    COLO_TAG("COLO"),

    URI("colocator_uri"),
    COLOCATOR_ID("coLocator_id"),
    PREFERENCE_FILE("CoLo.prefs"),
    CONN_TAG("CONN"),
    RECONN_TAG("RECONN"),
    SOCKET_TAG("SOCKET"),
    BT_OBSERVER_TAG("BT"),
    /**
     * Shares "BT" with BT_OBSERVER_TAG, so the two constants print the same string.
     */
    BT_ADVERTISER_TAG("BT"),
    GPS_TAG("GPS"),
    WIFI_TAG("WIFI"),
    TIMER("TIMER"),
    CACHE("CACHE"),
    STORED_SETTINGS("STORED_SETTINGS");

    private final String value;

    private ConfigKey(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
