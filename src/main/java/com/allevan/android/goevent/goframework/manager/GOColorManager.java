package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's named colours, read once from the bundled data file assets/goevent/colors.json
 * (#AARRGGBB or #RRGGBB).
 */
public class GOColorManager {

    static final String COLORS_ASSET = "goevent/colors.json";

    private static GOColorManager instance;

    private final Context context;
    private final Map<String, Integer> colors = new HashMap<>();

    public static synchronized GOColorManager from(final Context context) {
        if (instance == null) {
            instance = new GOColorManager(context.getApplicationContext());
        }
        return instance;
    }

    private GOColorManager(final Context context) {
        this.context = context;
        try {
            JSONObject json = new JSONObject(GOTextManager.readAsset(context, COLORS_ASSET));
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                colors.put(name, Color.parseColor(json.getString(name)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + COLORS_ASSET, e);
        }
    }

    /**
     * The colour with that name; transparent when there is none.
     */
    public int getColor(final String name) {
        Integer color = colors.get(name);
        return color == null ? Color.TRANSPARENT : color;
    }

    /**
     * The colour three quarters as bright, shown while a control is pressed.
     */
    static int pressedColor(final int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4,
                Color.blue(color) * 3 / 4);
    }

    /**
     * A rounded button background in the named colour: darker while pressed, half transparent
     * while disabled. The corner radius is the dimension resource given.
     */
    public Drawable getButtonRoundedBackgroundDrawableAutoPressed(final String colorName, final int cornerRadiusDimen) {
        final int color = getColor(colorName);
        final float radius = context.getResources().getDimension(cornerRadiusDimen);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, rounded(color & 0x00FFFFFF | 0x60000000, radius));
        states.addState(new int[]{android.R.attr.state_pressed}, rounded(pressedColor(color), radius));
        states.addState(new int[]{}, rounded(color, radius));
        return states;
    }

    private static GradientDrawable rounded(final int color, final float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * The named colour, darker while pressed.
     */
    public ColorStateList getColorStateListWithPressedColor(final String colorName) {
        final int color = getColor(colorName);
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{pressedColor(color), color});
    }
}
