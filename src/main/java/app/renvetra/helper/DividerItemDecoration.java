package app.renvetra.helper;

import android.content.Context;

/**
 * The theme's list divider after each item, along the given LinearLayoutManager orientation; the
 * support library's decoration under the app's own name.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
