/*
 * Provides a wrapper layout whose floating hint uses the input theme's style and animates when it
 * moves.
 */
package com.allevan.android.goevent.derivation.custom;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.allevan.android.goevent.R;

public class GCInputLayout extends TextInputLayout {
    public GCInputLayout(Context context) {
        super(context);

        super.setHintTextAppearance(R.style.ShedInputTheme);
        super.setHintAnimationEnabled(true);
    }
}
