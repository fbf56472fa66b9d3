package com.allevan.android.goevent.derivation;

/**
 * Which fragment shows the details of each content type (event 0, artist 2, venue 4).
 */
public class DetailViewConfiguration {

    private DetailViewConfiguration() {
    }

    /**
     * The detail fragment class for a type, or null when the app has none: this app configures
     * no detail screen.
     */
    public static Class getDetailClassForType(final int type) {
        return null;
    }
}
