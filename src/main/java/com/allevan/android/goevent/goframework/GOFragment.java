package com.allevan.android.goevent.goframework;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's screens.
 */
public abstract class GOFragment extends Fragment {

    /**
     * The name this screen is reported under in the metrics.
     */
    public abstract String getMetricsViewName();

    /**
     * Called by the host activity on a back press; true when the screen handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected View inflate(final LayoutInflater inflater, final int layout, final ViewGroup container) {
        return inflater.inflate(layout, container, false);
    }
}
