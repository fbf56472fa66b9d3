/*
 * Sets the backgrounds of fragments, views and activity windows from the color manager. It uses
 * the application_general_background color id unless the fragment arguments or the activity intent
 * carry another id under EXTRA_BACKGROUND_CUSTOM_NAME.
 */
package com.allevan.android.goevent.goframework;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

public class GOBackground {

    /**
     * The key whose string value names a color id, read from fragment arguments or from activity
     * intent extras.
     */
    public static final String EXTRA_BACKGROUND_CUSTOM_NAME = "com.allevan.android.goevent.activity.BACKGROUND_CUSTOM_NAME";

    public static void setBackground(Fragment f) {
        // Does nothing while the fragment has no activity or no view, so it takes effect only once
        // the view exists.
        if (f.getActivity() != null && f.getView() != null) {
            String backgroundColorName = "application_general_background";
            if (f.getArguments() != null && f.getArguments().containsKey(EXTRA_BACKGROUND_CUSTOM_NAME)) {
                backgroundColorName = f.getArguments().getString(EXTRA_BACKGROUND_CUSTOM_NAME);
            }
            f.getView().setBackgroundColor(GOColorManager.from(f.getActivity()).getColor(backgroundColorName));
        }
    }

    /**
     * The same logic for support-library fragments, which are a separate class from the framework
     * Fragment.
     */
    public static void setBackgroundSupportFragment(android.support.v4.app.Fragment f) {
        if (f.getActivity() != null && f.getView() != null) {
            String backgroundColorName = "application_general_background";
            if (f.getArguments() != null && f.getArguments().containsKey(EXTRA_BACKGROUND_CUSTOM_NAME)) {
                backgroundColorName = f.getArguments().getString(EXTRA_BACKGROUND_CUSTOM_NAME);
            }
            f.getView().setBackgroundColor(GOColorManager.from(f.getActivity()).getColor(backgroundColorName));
        }
    }

    public static void setBackground(View v, Context context) {
        // Always uses the default id, because this overload reads no override.
        v.setBackgroundColor(GOColorManager.from(context).getColor("application_general_background"));
    }

    public static void setBackground(Activity a) {
        String backgroundColorName = "application_general_background";
        if (a.getIntent() != null && a.getIntent().hasExtra(EXTRA_BACKGROUND_CUSTOM_NAME)) {
            backgroundColorName = a.getIntent().getStringExtra(EXTRA_BACKGROUND_CUSTOM_NAME);
        }
        ColorDrawable cd = new ColorDrawable(GOColorManager.from(a).getColor(backgroundColorName));
        // Colors the window background through a ColorDrawable rather than a single view.
        a.getWindow().setBackgroundDrawable(cd);
    }
}
