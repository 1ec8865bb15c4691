package app.renvetra.helper;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager for the related-articles list at the foot of a scrolling article page: measured
 * at its full height like MyLinearLayoutManager, and never scrolling on its own, so the page
 * scrolls as one.
 */
public class RecyclerViewFixedLinearLayout extends LinearLayoutManager {

    public RecyclerViewFixedLinearLayout(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
