package com.allevan.android.goevent.goframework.util;

/**
 * Keys of the values kept in the app's "goevent" preferences.
 */
public class GOUtils {

    private GOUtils() {
    }

    public static String getGcUserIdKey() {
        return "gc_user_id";
    }

    public static String getShedRegistrantIdKey() {
        return "shed_registrant_id";
    }

    public static String getOnBoardingIsFinishedKey() {
        return "onboarding_is_finished";
    }
}
