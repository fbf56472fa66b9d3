/*
 * Collects form fields into one map from each field's key to its current text. A repeated key
 * keeps the later field's value, and entries from earlier calls remain in the map.
 */
package com.allevan.android.goevent.derivation.custom;

import java.util.ArrayList;
import java.util.HashMap;

public class ShedForm {

    private HashMap<String, String> registrants = new HashMap<>();

    public HashMap<String, String> getRegistrants() {
        return this.registrants;
    }

    public void setForm(ArrayList<GCEditText> formFields) {
        for (GCEditText field : formFields) {
            this.registrants.put(
                    field.getKey(),
                    field.getValue()
            );
        }
    }
}
