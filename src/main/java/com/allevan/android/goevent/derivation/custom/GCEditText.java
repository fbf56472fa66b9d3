/*
 * Provides a centered, styled text field that recomputes its validity on every edit and then tells
 * an optional listener. The text watcher picks the rule by input type: email fields must match the
 * platform email pattern, and other fields need nonempty text or, when a character limit is set,
 * at least that many characters. The same limit also becomes an input filter that cuts typed or
 * pasted text to fit, so a limited field becomes valid once it is full. getKey and getValue let a
 * form collect the field as one entry.
 */
package com.allevan.android.goevent.derivation.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;

import com.allevan.android.goevent.R;

public class GCEditText extends AppCompatEditText {

    private boolean valid = false;

    /**
     * Key under which the field's text is stored when a form collects it; empty until setKey is
     * called.
     */
    private String key = "";

    private int characterLimit = 0;

    private ChangedTextListener listener;

    public interface ChangedTextListener {
        void textHasChanged();
    }

    public GCEditText(Context context, ChangedTextListener listener) {
        super(context);

        this.setTextAppearance(context, R.style.ShedInputTheme);
        this.setGravity(Gravity.CENTER);
        this.listener = listener;

        setupTextWatcher();
    }

    public boolean isValid() {
        return this.valid;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setInputType(int type) {
        super.setInputType(type);
        setupTextWatcher();
    }

    private void setupTextWatcher() {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = GCEditText.super.getText().toString();
                // Matches both the bare email variation and that variation combined with
                // TYPE_CLASS_TEXT, the usual full email input type; any other mix of flags falls
                // through to the length checks.
                if (getInputType() == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                        getInputType() == (InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT)) {
                    valid = GCEditText.isValidEmail(text);
                }
                else {
                    if (characterLimit > 0) {
                        valid = text.length() >= characterLimit;
                    }
                    else {
                        valid = text.length() > 0;
                    }
                }

                // The listener runs only after valid is updated, so isValid called from inside it
                // already reflects the new text.
                if (listener != null) {
                    listener.textHasChanged();
                }
            }
        });
    }

    public void setCharacterLimit(final int cLimit) {
        this.characterLimit = cLimit;

        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Keeps as much of the input as fits the limit once the replaced range is gone.
                // Returning null keeps the input as typed.
                int keep = cLimit - (dest.length() - (dend - dstart));
                // With a limit of 4, existing text "12" and "345" typed at the end, keep is 4 - 2
                // = 2, so only "34" is inserted.
                return keep >= end - start ? null : source.subSequence(start, start + Math.max(keep, 0));
            }
        };

        // Replaces any filters set earlier with this single one.
        this.setFilters(new InputFilter[]{filter});
    }

    public String getValue() {
        return this.getText().toString();
    }

    public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
