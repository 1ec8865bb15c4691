package app.renvetra.helper;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager for a wrap_content list inside a scroll view (thread comments, company team).
 * LinearLayoutManager's auto-measure does the measuring: under the scroll view's unbounded height
 * it lays out every row and the list takes the sum of their heights.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
