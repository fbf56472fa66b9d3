package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The app's texts by id, read once from the bundled data file assets/goevent/texts.json.
 */
public class GOTextManager {

    static final String TEXTS_ASSET = "goevent/texts.json";

    private static GOTextManager instance;

    private final SparseArray<String> texts = new SparseArray<>();

    public static synchronized GOTextManager from(final Context context) {
        if (instance == null) {
            instance = new GOTextManager(context.getApplicationContext());
        }
        return instance;
    }

    private GOTextManager(final Context context) {
        try {
            JSONObject json = new JSONObject(readAsset(context, TEXTS_ASSET));
            for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
                String id = ids.next();
                texts.put(Integer.parseInt(id), json.getString(id));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + TEXTS_ASSET, e);
        }
    }

    static String readAsset(final Context context, final String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * The text with that id, or null when there is none.
     */
    public String getString(final int id) {
        return texts.get(id);
    }

    /**
     * The text with that id, asked for as a given type of text (4: HTML content). The data holds
     * one text per id, whatever its type.
     */
    public String getString(final int id, final int type, final Context context) {
        return from(context).getString(id);
    }
}
