package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GOIntentHelper {

    private GOIntentHelper() {
    }

    /**
     * An intent that opens the URL in the app that handles it, such as the browser.
     */
    public static Intent getUrlIntent(final Context context, final String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
