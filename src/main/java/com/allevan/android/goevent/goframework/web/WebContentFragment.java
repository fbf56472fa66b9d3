package com.allevan.android.goevent.goframework.web;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCHtmlUtils;
import com.allevan.android.goevent.gcframework.util.GCNetworkUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOHtmlContentWebClient;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;

/**
 * Fragment used to display a web view
 * You can either display a distant web page or some local HTML content
 * Use the Intent parameter ARGS_URL to specify the URL of the web page you want to display
 * Use the Intent parameter ARGS_CONTENT to specify a local HTML content the view will render
 */
public class WebContentFragment extends GOFragment implements GCHtmlUtils.OnPrepareWebContentListener {

    // Parameters
    public static final String ARGS_URL = "com.allevan.android.goevent.extra.URL";
    public static final String ARGS_CONTENT = "com.allevan.android.goevent.extra.CONTENT";
    public static final String ARGS_FIRST_LOAD_IN_WEBVIEW = "com.allevan.android.goevent.extra.ARGS_FIRST_LOAD_IN_WEBVIEW";
    public static final String ARGS_METRIC_VIEW = "com.allevan.android.goevent.extra.METRIC_VIEW";

    /**
     * While true, navigation stays inside the WebView. It is cleared when the first URL page
     * finishes, after which links are handed to other apps.
     */
    private Boolean firstLoadInWebView = false;

    /* INHERITANCE */

    @Override
    public String getMetricsViewName() {
        // With no arguments the name is "NO_ANALYTICS". With arguments but no ARGS_METRIC_VIEW it
        // is null.
        return getArguments() == null ? "NO_ANALYTICS" : getArguments().getString(ARGS_METRIC_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No root view: nothing is inflated
        if (container == null) {
            // With no view, the callbacks below find getView() null and do nothing.
            return null;
        }

        final View view = inflate(inflater, R.layout.go_web_view_fragment, container);

        // ========== WEB VIEW ==========
        final WebView webView = (WebView) view.findViewById(R.id.web_view);

        configureWebViewSettings(webView.getSettings());

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The WebView stays hidden until onPageFinished shows it; on error it stays hidden so the
        // stateful view shows instead.
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(GOColorManager.from(getContext()).getColor("onboarding_alt_color"));

        final WebChromeClient webChromeClient = getWebChromeClient();

        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }

        // ========== STATEFUL ==========
        final StatefulView statefulView = (StatefulView) view.findViewById(R.id.stateful_view);

        statefulView.setLoadingText(GOTextManager.from(getContext()).getString(110));
        statefulView.setState(StatefulView.STATE_LOADING);

        // A URL takes precedence: when ARGS_URL is set, ARGS_CONTENT is ignored.
        final String url = getWebUrl();

        if (url != null) {
            // We set the error text in case we need to engage error state
            statefulView.setErrorTitle(GOTextManager.from(getActivity().getApplicationContext()).getString(112));
            statefulView.setErrorSubtitle(GOTextManager.from(getActivity().getApplicationContext()).getString(50702));

            if (getArguments() != null) {
                // Read only for URL loads; the local content client never consults this flag.
                this.firstLoadInWebView = getArguments()
                        .getBoolean(ARGS_FIRST_LOAD_IN_WEBVIEW, false);
            }

            // Are we online?
            if (GCNetworkUtils.isNetworkAvailable(getContext())) {
                // Load the URL (a distant website)
                webView.setWebViewClient(getWebContentViewClient());
                // The client is set before loading so the first page's finish and error callbacks
                // reach it.
                webView.loadUrl(url);
            } else {
                // No web? Display default error view
                statefulView.setState(StatefulView.STATE_ERROR);
            }
        } else {
            final String content = getWebContent();

            // An empty string is treated the same as null and shows the empty state.
            if (!TextUtils.isEmpty(content)) {
                // Insert the content
                webView.setWebViewClient(new LocalContentViewClient());
                // The prepared HTML comes back through onWebContentPrepared.
                GCHtmlUtils.startPreparingWebContent(getContext(), content, this);
            } else {
                // No content? display default empty view
                statefulView.setEmptyTitle(GOTextManager.from(getContext()).getString(50700));
                statefulView.setEmptyImageResource("design_general_empty");
                statefulView.setState(StatefulView.STATE_EMPTY);
            }
        }

        return view;
    }

    /* ACCESSORS */

    /**
     * The URL this fragment should display, or null if the fragment should load local web content
     * @return The URL (or null)
     */
    protected String getWebUrl() {
        return getArguments() == null ? null : getArguments().getString(ARGS_URL);
    }

    /**
     * The web content this fragment should display in case there's no URL to set (see getWebUrl())
     * @return The web content
     */
    protected String getWebContent() {
        return getArguments() == null ? null : getArguments().getString(ARGS_CONTENT);
    }

    /* OPTIONS */

    /**
     * The client method this view should use to handle web content
     * @return the web view client
     */
    protected WebViewClient getWebContentViewClient() {
        return new WebContentViewClient();
    }

    /**
     * The chrome client that this view should use
     * @return The chrome client
     */
    protected WebChromeClient getWebChromeClient() {
        // Null keeps the WebView's default chrome client; subclasses override this to supply one.
        return null;
    }

    /**
     * Configure the Web View's settings
     * @param settings Current settings
     */
    protected void configureWebViewSettings(WebSettings settings) {
        // JavaScript is enabled for remote and local content alike. Subclasses that override this
        // must set it themselves.
        settings.setJavaScriptEnabled(true);
    }

    /* CALLBACKS */

    @Override
    public boolean onBackPressed() {
        if (getView() != null) {
            final WebView webView = (WebView) getView().findViewById(R.id.web_view);

            // Back walks the WebView history first. Returning false lets the caller handle the
            // press.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    /* GCHtmlUtils */

    @Override
    public void onWebContentPrepared(String html) {
        final View view = getView();

        if (view != null) {
            final WebView webView = (WebView) view.findViewById(R.id.web_view);

            // Nothing loads if the view is already gone when the content is ready.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /* CLIENTS */

    /**
     * A client that keeps URLs starting with the fragment's URL in the WebView and opens other URLs outside of it
     */
    public class KeepDomainInWebViewContentViewClient extends WebContentViewClient{
        public KeepDomainInWebViewContentViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Pages under the fragment's own URL stay in the WebView; any other URL follows the
            // parent rule.
            if (url != null && url.startsWith(getWebUrl())) {
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class WebContentViewClient extends WebViewClient {

        protected WebContentViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url){
            // Switch to ready state
            if (WebContentFragment.this.getView() != null) {
                ((StatefulView) WebContentFragment.this.getView().findViewById(R.id.stateful_view)).setState(StatefulView.STATE_READY);
                WebContentFragment.this.getView().findViewById(R.id.web_view).setVisibility(View.VISIBLE);
                WebContentFragment.this.getView().findViewById(R.id.web_view).requestFocus();
                // Every link followed after this point is opened outside the WebView.
                WebContentFragment.this.firstLoadInWebView = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Loading error of the page itself, we have to inform the user that there is a
            // problem; a failed image or script of the page leaves it shown
            if (WebContentFragment.this.getView() != null && request.isForMainFrame()) {
                ((StatefulView) WebContentFragment.this.getView().findViewById(R.id.stateful_view)).setState(StatefulView.STATE_ERROR);
                // Removing the client stops later events from this load from switching the state
                // back to ready.
                WebContentFragment.this.getView().findViewById(R.id.web_view).setVisibility(View.INVISIBLE);
                ((WebView) WebContentFragment.this.getView().findViewById(R.id.web_view)).setWebViewClient(null);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean override = false;

            // Returning false keeps the load in the WebView. That only happens before the first
            // page finishes, and only when ARGS_FIRST_LOAD_IN_WEBVIEW was true.
            if (!WebContentFragment.this.firstLoadInWebView) {
                try {
                    startActivity(GOIntentHelper.getUrlIntent(getContext(), url));
                } catch (ActivityNotFoundException e) {
                    // No app can open the URL
                }

                // The load is cancelled even when no app handled the URL, so the link then does
                // nothing.
                override = true;
            }

            return override;
        }
    }

    /**
     * Client for local HTML. It has no first-load flag; link handling is inherited from
     * GOHtmlContentWebClient.
     */
    public class LocalContentViewClient extends GOHtmlContentWebClient {

        @Override
        public void onPageFinished(WebView view, String url){
            // Switch to ready state
            if (WebContentFragment.this.getView() != null) {
                ((StatefulView) WebContentFragment.this.getView().findViewById(R.id.stateful_view)).setState(StatefulView.STATE_READY);
                WebContentFragment.this.getView().findViewById(R.id.web_view).setVisibility(View.VISIBLE);
                WebContentFragment.this.getView().findViewById(R.id.web_view).requestFocus();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
            // Loading error of the page itself, we have to inform the user that there is a
            // problem; a failed image or script of the page leaves it shown
            if (WebContentFragment.this.getView() != null && request.isForMainFrame()) {
                ((StatefulView) WebContentFragment.this.getView().findViewById(R.id.stateful_view)).setState(StatefulView.STATE_ERROR);
                WebContentFragment.this.getView().findViewById(R.id.web_view).setVisibility(View.INVISIBLE);
                ((WebView) WebContentFragment.this.getView().findViewById(R.id.web_view)).setWebViewClient(null);
            }
        }
    }
}
