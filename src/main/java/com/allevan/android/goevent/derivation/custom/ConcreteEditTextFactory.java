/*
 * Builds the form widgets. A type of "year", in any letter case, yields a YearEditText and any
 * other type a plain GCEditText, while spinners and hint layouts get no setup beyond their
 * constructors.
 */
package com.allevan.android.goevent.derivation.custom;

import android.content.Context;

public class ConcreteEditTextFactory extends AbstractEditTextFactory {
    public GCEditText createEditText(Context context, GCEditText.ChangedTextListener listener, String type) {
        // A null type throws NullPointerException here.
        if (type.equalsIgnoreCase("year")) {
            return new YearEditText(context, listener);
        }
        else {
            return new GCEditText(context, listener);
        }
    }

    public GCSpinner createSpinner(Context context) {
        return new GCSpinner(context);
    }

    public GCInputLayout createInputLayout(Context context) {
        return new GCInputLayout(context);
    }
}
