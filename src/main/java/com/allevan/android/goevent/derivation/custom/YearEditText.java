package com.allevan.android.goevent.derivation.custom;

import android.content.Context;

import java.util.Calendar;

public class YearEditText extends GCEditText {
    private int minimumAge = 15;

    public YearEditText(Context context, ChangedTextListener listener) {
        super(context, listener);
    }

    /**
     * This replaces the length-based validity from the text watcher.
     */
    @Override
    public boolean isValid() {
        // No year chosen yet is invalid. If the current year is Y, the entry Y-15 gives an age of
        // 15, which passes the default minimum.
        int userAge;
        try {
            userAge = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(
                    this.getText().toString()
            );
        } catch (NumberFormatException e) {
            return false;
        }

        return userAge >= this.minimumAge;
    }

    public void setMininumAge(int minimumAge) {
        this.minimumAge = minimumAge;
    }
}
