package com.allevan.android.goevent.goframework.util;

import android.content.ActivityNotFoundException;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client for local HTML content: every link opens outside the web view.
 */
public class GOHtmlContentWebClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            view.getContext().startActivity(GOIntentHelper.getUrlIntent(view.getContext(), url));
        } catch (ActivityNotFoundException e) {
            // No app can open the URL
        }
        return true;
    }
}
