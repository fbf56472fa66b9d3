/*
 * Provides a dialog-mode spinner that calls its selection listener on every setSelection call,
 * even when the position is unchanged, and that builds its string adapter from a list.
 */
package com.allevan.android.goevent.derivation.custom;

import android.app.Activity;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.allevan.android.goevent.R;

import java.util.ArrayList;

public class GCSpinner extends Spinner {

    ArrayAdapter<String> arrayAdapter;
    AdapterView.OnItemSelectedListener itemSelectedListener;

    public GCSpinner(Context context) {
        super(context, MODE_DIALOG);
    }

    public ArrayAdapter<String> getArrayAdapter() {
        return this.arrayAdapter;
    }

    /**
     * The stored listener is called directly after the platform selection, with id 0, so it also
     * runs when the position does not change.
     */
    public void setSelection(int position) {
        super.setSelection(position);

        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(this, this.getSelectedView(), position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * The adapter is kept in a field so getArrayAdapter can return it, and each row uses the
     * spinner_item layout.
     */
    public void setArrayAdapterWithList(Activity activity, ArrayList<String> list) {
        this.arrayAdapter = new ArrayAdapter<>(
                activity, R.layout.spinner_item, list
        );
        super.setAdapter(this.arrayAdapter);
    }
}
