/*
 * Builds a two-state drawable from one drawable resource found by name. Each state holds a
 * separate copy of the resource, tinted with the named colour. The pressed colour comes from
 * GOColorManager's colour state list, and the default colour is used for every other state.
 */
package com.allevan.android.goevent.gcframework.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * A drawable resource, found by name, tinted with a named colour, and darker while pressed.
 */
public class AutoColorDrawableAutoPressed extends StateListDrawable {

    private static final int[] PRESSED = new int[]{android.R.attr.state_pressed};

    /**
     * The state set for pressed is added before the empty set, because a StateListDrawable uses
     * the first set that matches and the empty set matches anything. For example, #FFFF8040 gives
     * #FFBF6030 while pressed, each channel times three quarters.
     */
    public AutoColorDrawableAutoPressed(final Context context, final String drawableName, final String colorName) {
        final int id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        final ColorStateList colors = GOColorManager.from(context).getColorStateListWithPressedColor(colorName);
        addState(PRESSED, tinted(context, id, colors.getColorForState(PRESSED, colors.getDefaultColor())));
        addState(new int[]{}, tinted(context, id, colors.getDefaultColor()));
    }

    private static Drawable tinted(final Context context, final int id, final int color) {
        // mutate() gives this copy its own state, so the colour filter does not tint other users
        // of the same resource; SRC_IN paints the colour wherever the drawable is opaque.
        Drawable drawable = context.getResources().getDrawable(id, context.getTheme()).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
