/*
 * Stand-in for the Android support library's SwipeRefreshLayout, which no registry here serves.
 * It holds one scrolling child; a downward drag while that child is at its top sets refreshing
 * and calls the listener. While refreshing, a spinner shows at the top.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The stub's spinner stays hidden while the finger drags and only appears, fixed at the top, once
 * refreshing is set; the support library's layout instead pulls its indicator down with the finger
 * and animates it into place.
 */
public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private final ProgressBar spinner;
    private final int touchSlop;
    private final int distance;
    private float downY;
    private boolean dragging;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        distance = (int) (64 * context.getResources().getDisplayMetrics().density);
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return spinner.getVisibility() == VISIBLE;
    }

    public void setRefreshing(boolean refreshing) {
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        spinner.bringToFront();
    }

    private boolean childAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner && child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only plain touch events start a pull here, whereas the support library's layout also reacts
     * to nested scrolling from its child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isRefreshing() && ev.getY() - downY > touchSlop && childAtTop()) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            if (ev.getY() - downY > distance) {
                setRefreshing(true);
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        }
        return dragging || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
