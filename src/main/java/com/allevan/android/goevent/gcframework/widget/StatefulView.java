/*
 * A full-screen cover that is laid out as a centred column holding an image, a spinner, a title
 * and a subtitle. The text setters only store their strings. setState shows or hides each part and
 * copies the stored strings into the title and subtitle, so a string set later appears only on the
 * next setState call.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * Covers the content while it is not ready: 666 ready (shows nothing over the content), 667 empty
 * (image and title), 668 error (title and subtitle), 669 loading (progress and text).
 */
public class StatefulView extends FrameLayout {

    public static final int STATE_READY = 666;
    public static final int STATE_EMPTY = 667;
    public static final int STATE_ERROR = 668;
    public static final int STATE_LOADING = 669;

    private final ImageView image;
    private final ProgressBar progress;
    private final TextView title;
    private final TextView subtitle;

    /**
     * These stay null until set; a null passed to setText shows an empty line.
     */
    private String loadingText;
    private String errorTitle;
    private String errorSubtitle;
    private String emptyTitle;

    public StatefulView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GOColorManager colors = GOColorManager.from(context);
        setBackgroundColor(colors.getColor("application_general_background"));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp turned into pixels, for example 48 px at density 2.0.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        // The column is only as tall as its content and sits centred in the frame, whose
        // background hides the content behind it.
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        image = new ImageView(context);
        column.addView(image);
        progress = new ProgressBar(context);
        column.addView(progress);
        title = new TextView(context);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(colors.getColor("text"));
        column.addView(title);
        subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextColor(colors.getColor("list_cell_text"));
        column.addView(subtitle);
        // Shows nothing over the content until a state is set.
        setState(STATE_READY);
    }

    public void setLoadingText(String text) {
        loadingText = text;
    }

    public void setErrorTitle(String text) {
        errorTitle = text;
    }

    public void setErrorSubtitle(String text) {
        errorSubtitle = text;
    }

    public void setEmptyTitle(String text) {
        emptyTitle = text;
    }

    /**
     * The drawable resource with that name, shown in the empty state.
     */
    public void setEmptyImageResource(String drawableName) {
        image.setImageResource(getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName()));
    }

    public void setState(int state) {
        // Ready hides the whole view (GONE), so the content beneath shows through and takes no
        // space from it. Any other value, even an unknown one, makes the view visible.
        setVisibility(state == STATE_READY ? GONE : VISIBLE);
        image.setVisibility(state == STATE_EMPTY ? VISIBLE : GONE);
        progress.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        subtitle.setVisibility(state == STATE_ERROR ? VISIBLE : GONE);
        // The title changes only for empty, error and loading; for ready or an unknown value it
        // keeps its last text.
        if (state == STATE_EMPTY) {
            title.setText(emptyTitle);
        } else if (state == STATE_ERROR) {
            title.setText(errorTitle);
            subtitle.setText(errorSubtitle);
        } else if (state == STATE_LOADING) {
            title.setText(loadingText);
        }
    }
}
