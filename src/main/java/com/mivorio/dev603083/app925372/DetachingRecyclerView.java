/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, so the adapter
 * and its item views are released along with the view.
 */
package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; after this the adapter is
        // null, so a reattached view shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
