/*
 * Stand-in for the support library's LinearLayoutManager (android.support.v7.widget), which no
 * registry serves in this form: a vertical list that binds and places the rows in view, starting
 * from an anchor row scrolled up by an offset, and never scrolls past the first or last row.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /** Rows of this many items side by side; 1 for a list. */
    int spanCount = 1;
    private int anchor;
    private int offset;

    public LinearLayoutManager(Context context) {
    }

    /** Shows position's row at the top on the next layout; positions out of range are clamped. */
    public void scrollToPosition(int position) {
        // Out-of-range positions are clamped at the next layout here, while the library's
        // LinearLayoutManager ignores them.
        anchor = position;
        offset = 0;
        if (view != null) {
            view.requestLayout();
        }
    }

    /** The first position whose view lies wholly inside the padded list, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        int first = RecyclerView.NO_POSITION;
        if (view != null) {
            for (RecyclerView.ViewHolder holder : view.recycler().attached) {
                View child = holder.itemView;
                if (child.getTop() >= view.getPaddingTop()
                        && child.getBottom() <= view.getHeight() - view.getPaddingBottom()
                        && (first == RecyclerView.NO_POSITION || holder.position < first)) {
                    first = holder.position;
                }
            }
        }
        return first;
    }

    @Override
    void layoutRows(int dy) {
        int count = view.itemCount();
        if (count == 0) {
            view.recycler().endPass();
            return;
        }
        anchor = Math.max(0, Math.min(anchor, count - 1));
        anchor -= anchor % spanCount;
        scroll(dy, count);
        int bottom = view.getHeight() - view.getPaddingBottom();
        int top = fill(count, bottom);
        if (top < bottom && (anchor > 0 || offset > 0)) {
            // The last row ends above the bottom: scroll back so that it sits at the bottom.
            scroll(top - bottom, count);
            fill(count, bottom);
        }
        view.recycler().endPass();
    }

    /** Places rows from the anchor down to bottom; returns where the last placed row ends. */
    private int fill(int count, int bottom) {
        int top = view.getPaddingTop() - offset;
        int width = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / spanCount;
        for (int first = anchor; first < count && top < bottom; first += spanCount) {
            int height = measureRow(first, count);
            for (int p = first; p < Math.min(first + spanCount, count); p++) {
                RecyclerView.ViewHolder holder = view.recycler().viewFor(p);
                View child = holder.itemView;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int left = view.getPaddingLeft() + (p - first) * width + lp.leftMargin;
                child.layout(left, top + lp.topMargin, left + child.getMeasuredWidth(),
                        top + lp.topMargin + child.getMeasuredHeight());
                holder.placed = true;
            }
            top += height;
        }
        return top;
    }

    /** Binds and measures the row starting at first; returns its height with margins. */
    private int measureRow(int first, int count) {
        int width = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / spanCount;
        int column = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int height = 0;
        for (int p = first; p < Math.min(first + spanCount, count); p++) {
            View child = view.recycler().viewFor(p).itemView;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(
                    ViewGroup.getChildMeasureSpec(column, lp.leftMargin + lp.rightMargin, lp.width),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.UNSPECIFIED,
                            lp.topMargin + lp.bottomMargin, lp.height));
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        return height;
    }

    /** Moves the anchor row and offset by dy pixels, stopping at the first and the last row. */
    private void scroll(int dy, int count) {
        offset += dy;
        while (offset < 0 && anchor > 0) {
            anchor -= spanCount;
            offset += measureRow(anchor, count);
        }
        offset = Math.max(offset, 0);
        int height;
        while (anchor + spanCount < count && offset >= (height = measureRow(anchor, count))) {
            offset -= height;
            anchor += spanCount;
        }
    }
}
