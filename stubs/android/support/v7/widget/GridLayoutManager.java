/*
 * Stand-in for the support library's GridLayoutManager (android.support.v7.widget), which no
 * registry serves in this form: the vertical list of LinearLayoutManager with spanCount items side
 * by side in each row.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    /** Lays the rows out again in spanCount columns. */
    public void setSpanCount(int spanCount) {
        // No check for counts below 1, unlike the support library, which throws.
        this.spanCount = spanCount;
        if (view != null) {
            view.requestLayout();
        }
    }
}
