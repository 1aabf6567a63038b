package com.velmerio.sport.view;

import android.widget.AbsListView;

/**
 * Calls onLastItemPosition when the list comes to rest with its last row in view.
 */
public class OnMoreScrollListener implements AbsListView.OnScrollListener {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when scrolling comes to rest, so each rest gives at most one call. An empty
        // list never fires.
        if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            onLastItemPosition();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Override to load the next page.
     */
    public void onLastItemPosition() {
    }
}
