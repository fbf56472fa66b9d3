/*
 * Declares factory operations that build form input widgets: a text field picked by a type string,
 * a spinner and a hint layout.
 */
package com.allevan.android.goevent.derivation.custom;

import android.content.Context;

public abstract class AbstractEditTextFactory {
    public abstract GCEditText createEditText(Context context, GCEditText.ChangedTextListener listener, String type);
    public abstract GCSpinner createSpinner(Context context);
    public abstract GCInputLayout createInputLayout(Context context);
}
