/*
 * Caps the height the scroll view may take during measuring, while its content stays scrollable
 * inside that height. A maximum of zero or less leaves measuring unchanged.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that is never measured taller than its maximum height, once one is set.
 */
public class MaxHeightScrollView extends ScrollView {

    private int maxHeight = 0;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // Measures again so the new cap takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // When the parent gives no limit, the cap itself is the limit; otherwise the smaller
            // wins. For example, a parent offering 800 px with a cap of 500 px gives AT_MOST 500.
            int capped = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(capped, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
