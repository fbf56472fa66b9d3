/*
 * Passes the drawable straight to View.setBackground, which also accepts null.
 */
package com.allevan.android.goevent.gcframework.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class GCViewUtils {

    private GCViewUtils() {
    }

    public static void setBackground(final View view, final Drawable drawable) {
        view.setBackground(drawable);
    }
}
