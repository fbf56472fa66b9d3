package com.allevan.android.goevent.goframework.util;

/**
 * Build settings of the app.
 */
public class Build {

    // True for the production servers, false for preprod
    static final boolean SERVER_PRODUCTION_MODE = true;

    private Build() {
    }

    public static boolean isServerProductionMode() {
        return SERVER_PRODUCTION_MODE;
    }
}
