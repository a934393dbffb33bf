package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, when adaptive columns are enabled, picks a span count from the
 * RecyclerView's width, starting from the requested column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference to the {@link RecyclerView} that this layout manager
     * is attached to.
     */
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<>(null);

    /**
     * The number of columns as set at construction time or by calling
     * {@link #setSpanCount(int)}.
     */
    protected int columnCount;

    /**
     * Implements {@link ViewTreeObserver.OnGlobalLayoutListener} to update the column span count.
     *
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removes itself first so the span count is recomputed only once, on the first layout
            // pass.
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer.removeOnGlobalLayoutListener(this);
            }
            // Uses columnCount, which only setSpanCount sets, so later calls keep the same base
            // count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Basic constructor, see {@link GridLayoutManager#GridLayoutManager(Context, int)}.
     */
    public ColumnGridLayoutManager(Context context, int columnCount)
    {
        super(context, columnCount);
    }

    /**
     * Returns columnCount unchanged when not attached or when adaptive columns are off.
     */
    protected final int computeSpanCount(int columnCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        // Width is 0 before the first layout; one listener is added to recompute then, and the
        // base count is used meanwhile.
        if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            SpanCountUpdater listener = new SpanCountUpdater(recyclerView);
            observer.addOnGlobalLayoutListener(listener);
            return columnCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.useAdaptiveColumns(context)) {
            // Try up to nine column counts starting from the requested one, keeping the
            // count whose column width is closest to the preferred width. Stop as soon
            // as the difference starts growing again.
            int width = recyclerView.getWidth();
            // E.g. a preferred width of 600 and columnCount 2 give prefSize 300; with width 1000,
            // counts 2, 3, 4 give spans 500, 333, 250 and diffs 200, 33, 50, so 3 wins and the
            // loop stops at 4 (diff 50 > 33).
            int prefSize = ThemeUtils.getPreferredColumnWidth(context) / columnCount;
            int minDiff = Integer.MAX_VALUE;
            int lastCount = columnCount;
            int lastDiff = minDiff;
            for (int i = 0; i < 9; i++) {
                int count = columnCount + i;
                int spanSize = width / count;
                // Difference between span size and most pleasing width.
                int diff = Math.abs(spanSize - prefSize);
                if (diff < minDiff) {
                    lastCount = count;
                    minDiff = diff;
                } else if (diff > lastDiff) {
                    // Only a diff larger than the one just before ends the search early; equal
                    // diffs keep looking.
                    break;
                }
                lastDiff = diff;
            }
            return lastCount;
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the layout manager does not keep a detached RecyclerView alive.
        recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        super.setSpanCount(columnCount);
        // Keeps the base count for computeSpanCount; its result is set past here, so the base
        // stays the requested count.
        this.columnCount = columnCount;
    }

}
