/*
 * Places children in rows, which wrap at the available width. onMeasure and onLayout both run the
 * same walk through place: the first call only adds up the height, and the second sets the
 * positions. The gap is about 4dp, both between children and between rows.
 */
package com.velmerio.sport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right in rows, starting a new row where the next child would pass
 * its width.
 */
public class FlowLayout extends ViewGroup {
    private final int spacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast truncates, so at density 1.5 the gap is 6 pixels.
        spacing = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit, every child stays on one row.
            width = Integer.MAX_VALUE;
        }
        // Each child is limited to the row width and may be as tall as it needs.
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = place(width, false);
        // An unbounded width is reported as 0 so that no huge size is asked of the parent.
        setMeasuredDimension(resolveSize(width == Integer.MAX_VALUE ? 0 : width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place(r - l, true);
    }

    /** Walks the children row by row; lays them out when asked; gives the height they take. */
    private int place(int width, boolean layout) {
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        int right = width - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // A wrap happens only when the child is not first in its row, so a child wider than
            // the row gets a row of its own.
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + h);
            }
            // The trailing gap is added after every child, including the last one in a row.
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
        // The last row's height is added here because it is not added by the loop.
        return y + rowHeight + getPaddingBottom();
    }
}
