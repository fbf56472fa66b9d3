package com.allevan.android.goevent.goframework.util;

import android.content.Context;

import java.io.File;

public class GOFileUtils {

    private GOFileUtils() {
    }

    /**
     * The folder that downloaded resources are unpacked into.
     */
    public static String getResourcesPath(final Context context) {
        return new File(context.getFilesDir(), "resources").getAbsolutePath();
    }
}
