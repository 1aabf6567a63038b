package com.velmerio.sport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells its adapter when it is only measuring, so rows are not bound then.
 */
public class CustomListView extends ListView {
    /**
     * True only while super.onMeasure runs. Row views made during measuring can then check
     * isOnMeasure and skip the costly binding.
     */
    private boolean onMeasure = false;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOnMeasure() {
        return onMeasure;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The list is main-thread only, so a plain field needs no synchronization.
        onMeasure = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        onMeasure = false;
    }
}
