/*
 * Drives WebContentFragment inside the ModalFragmentActivity that FeatureHelper builds.
 * Robolectric shadows record what the WebView loads, the network state and the activities that get
 * started. open() builds the arguments (a URL or local content, plus the first-load flag), starts
 * the activity, drains the main looper and keeps the web view. Tests then call the installed
 * WebViewClient's callbacks by hand to move between the loading, shown and error states, and read
 * the visible texts through Screen. Link handling is judged by what shouldOverrideUrlLoading
 * returns and which VIEW intent was started. GODetailsIntent's URI mapping is checked last.
 */
package com.allevan.android.goevent.goframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.derivation.ModalFragmentActivity;
import com.allevan.android.goevent.goframework.util.GOHtmlContentWebClient;
import com.allevan.android.goevent.goframework.web.WebContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Await;
import stubs.host.Screen;

/**
 * WebContentFragment in the activity that FeatureHelper's intent opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    static final String URL = "https://festival.example/info";

    private final Application app = RuntimeEnvironment.getApplication();
    private ModalFragmentActivity activity;
    private WebView web;

    /**
     * A null key leaves only the first-load flag in the bundle; this is how the empty state is
     * reached.
     */
    private void open(String key, String value, boolean firstLoadInWebView) {
        Bundle arguments = new Bundle();
        if (key != null) {
            arguments.putString(key, value);
        }
        arguments.putBoolean(WebContentFragment.ARGS_FIRST_LOAD_IN_WEBVIEW, firstLoadInWebView);
        Intent intent = FeatureHelper.createModalFragmentActivity(app, WebContentFragment.class, arguments);
        activity = Robolectric.buildActivity(ModalFragmentActivity.class, intent).setup().get();
        // Idling the main looper runs the work posted during setup, so the fragment has picked its
        // state and started loading before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        web = activity.findViewById(R.id.web_view);
    }

    private String shown() {
        return Screen.texts(activity.getWindow().getDecorView()).toString();
    }

    /**
     * Returns the next started activity as "action data", or null when none was started. Each call
     * takes one intent from the shadow's queue, so a second call will not see the same intent.
     */
    private String openedOutside() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void aUrlLoadsBehindTheLoadingStateAndShowsWhenFinished() {
        open(WebContentFragment.ARGS_URL, URL, false);
        View state = activity.findViewById(R.id.stateful_view);

        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // Screen.texts returns the collected texts as a list, so "[Loading…]" means the loading
        // label is the only text found.
        assertEquals("[Loading…]", shown());
        assertEquals(View.INVISIBLE, web.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView loads nothing, so calling onPageFinished by hand plays the end of the
        // load.
        client.onPageFinished(web, URL);
        assertEquals(View.GONE, state.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // After the first page every link opens outside.
        assertTrue(client.shouldOverrideUrlLoading(web, URL + "/more"));
        assertEquals(Intent.ACTION_VIEW + " " + URL + "/more", openedOutside());
    }

    @Test
    public void linksOfTheFirstPageStayInsideWhenAskedAndTheDomainClientKeepsItsOwnPages() {
        open(WebContentFragment.ARGS_URL, URL, true);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // With the first-load flag set, a link from the first page returns false. The web view
        // follows it, and nothing is started outside.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertNull(openedOutside());

        WebContentFragment fragment = (WebContentFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // KeepDomainInWebViewContentViewClient is an inner class, so it is built on the fragment
        // found in the content container. After onPageFinished on URL, links under URL stay
        // inside, and other hosts open through ACTION_VIEW.
        WebViewClient domain = fragment.new KeepDomainInWebViewContentViewClient();
        domain.onPageFinished(web, URL);
        assertFalse(domain.shouldOverrideUrlLoading(web, URL + "/program"));
        assertTrue(domain.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertEquals(Intent.ACTION_VIEW + " https://other.example/", openedOutside());
    }

    @Test
    public void offlineOrALoadErrorShowsTheErrorState() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is read as offline. Nothing is loaded, and the error texts show
        // straight away.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(WebContentFragment.ARGS_URL, URL, false);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("[Connection problem, Please check your internet connection and try again.]", shown());

        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // A fresh activity is opened after a connected Wi-Fi network is restored, so the error
        // checks below start from the loading state.
        open(WebContentFragment.ARGS_URL, URL, false);
        // A failed image of the page leaves it to finish loading.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), null);
        assertEquals("[Loading…]", shown());
        // Only a main-frame error switches to the error state. After it, the shadow reports no
        // WebViewClient, so later callbacks no longer reach the fragment.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), null);
        assertEquals("[Connection problem, Please check your internet connection and try again.]", shown());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertNull(shadowOf(web).getWebViewClient());
    }

    /**
     * The proxy returns mainFrame for every method call, so isForMainFrame reports it. A method
     * with another return type would throw ClassCastException.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void localContentIsPreparedAndItsLinksOpenOutside() throws Exception {
        open(WebContentFragment.ARGS_CONTENT, "<p>Gates open at noon</p>", false);
        // The prepared page arrives asynchronously, so the test polls with Await until
        // loadDataWithBaseURL has been called.
        Await.until("the prepared page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<p>Gates open at noon</p>"));
        // Local content gets the same rgba background as the pages that GCHtmlUtilsTest checks.
        assertTrue(page.contains("background-color:rgba(244, 245, 247, 1.0);"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client instanceof GOHtmlContentWebClient);
        // The URL argument is null because the page was loaded from data, not from a URL.
        client.onPageFinished(web, null);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://tickets.example/"));
        assertEquals(Intent.ACTION_VIEW + " https://tickets.example/", openedOutside());
    }

    @Test
    public void noContentShowsTheEmptyState() {
        open(null, null, false);
        assertEquals("[Nothing to show here yet]", shown());
        // The image is the first child of the stateful view's first child. The check below ties it
        // to the design_general_empty drawable.
        View image = ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.stateful_view)).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(R.drawable.design_general_empty, shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backWalksTheHistoryThenClosesTheScreen() {
        open(WebContentFragment.ARGS_URL, URL, false);
        // setCanGoBack tells the shadow there is history, so the back press calls goBack once and
        // the activity stays open. Without history, the back press closes it.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailUrisMapToTypeAndIdAndUnknownOnesToNull() {
        // Worked example: ".../artists/12" gives id 12 and type 2, events give type 0 and venues
        // type 4. A path it does not map, such as news, gives null. createFragmentIntent with type
        // 2 and id 12 also gives null.
        Intent artist = GODetailsIntent.createIntent(app, Uri.parse("content://com.allevan.android.panorama.schedule/artists/12"));
        assertEquals(12, artist.getIntExtra(GODetailsIntent.EXTRA_GOEVENT_ID, -1));
        assertEquals(2, artist.getIntExtra(GODetailsIntent.EXTRA_GOEVENT_TYPE, -1));
        assertEquals(ModalFragmentActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals(0, GODetailsIntent.createIntent(app, Uri.parse("content://com.allevan.android.panorama.schedule/events/3"))
                .getIntExtra(GODetailsIntent.EXTRA_GOEVENT_TYPE, -1));
        assertEquals(4, GODetailsIntent.createIntent(app, Uri.parse("content://com.allevan.android.panorama.schedule/venues/9"))
                .getIntExtra(GODetailsIntent.EXTRA_GOEVENT_TYPE, -1));
        assertNull(GODetailsIntent.createIntent(app, Uri.parse("content://com.allevan.android.panorama.schedule/news/1")));
        assertNull(GODetailsIntent.createFragmentIntent(app, 2, 12));
    }
}
