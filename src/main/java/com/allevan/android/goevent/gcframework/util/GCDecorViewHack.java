package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.content.res.Resources;

public class GCDecorViewHack {

    private GCDecorViewHack() {
    }

    /**
     * The system navigation bar's height in pixels, 0 where the system gives none.
     */
    public static int getNavigationBarHeight(final Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
