/*
 * Shows HTML text from the text manager in a transparent web view. The id given to the constructor
 * is saved in the arguments, so a fragment recreated through the empty constructor reads it back
 * in onCreateView. There the content is fetched and, if nonempty, handed to GCHtmlUtils for
 * preparation, which reports back through onWebContentPrepared to load the result into the web
 * view.
 */
package com.allevan.android.goevent.derivation.custom;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCHtmlUtils;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

public class ShedSupportHtmlFragment extends Fragment implements GCHtmlUtils.OnPrepareWebContentListener {

    private WebView webView;
    private int htmlId;

    /**
     * The framework uses this constructor when it recreates the fragment. htmlId then comes back
     * from the arguments.
     */
    public ShedSupportHtmlFragment() {

    }

    public ShedSupportHtmlFragment(int htmlId) {
        this.htmlId = htmlId;
        Bundle arguments = new Bundle();
        arguments.putInt("htmlId", htmlId);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.go_web_view_fragment, container, false);

        this.webView = (WebView) layout.findViewById(R.id.web_view);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.bringToFront();

        final GOTextManager textManager = GOTextManager.from(this.getContext());
        // Without arguments, htmlId keeps its field value, which is 0 after the empty constructor.
        if (getArguments() != null) {
            this.htmlId = getArguments().getInt("htmlId");
        }
        String htmlContent = textManager.getString(this.htmlId, 4, this.getContext());
        // Empty or null content skips preparation and leaves the web view blank.
        if (!TextUtils.isEmpty(htmlContent)) {
            GCHtmlUtils.startPreparingTransparentBgWebContent(this.getContext(), htmlContent, this);
        }

        return layout;
    }

    @Override
    public void onWebContentPrepared(String s) {
        // Both the base URL and the history URL are null, and the page loads as UTF-8 HTML.
        this.webView.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
    }
}
