/*
 * Stand-in for the support library's RecyclerView (android.support.v7.widget), which no registry
 * serves in this form: a ViewGroup that asks its LayoutManager to bind and place the adapter's rows
 * for the visible range, reuses row views by view type, rebinds them on notifyDataSetChanged and
 * scrolls by dragging.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private final Recycler recycler = new Recycler();
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layout;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** A hint that adapter changes keep this view's size; rows are placed alike either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager manager) {
        if (layout != null && isAttachedToWindow()) {
            layout.onDetachedFromWindow(this, recycler);
        }
        layout = manager;
        manager.view = this;
        if (isAttachedToWindow()) {
            manager.onAttachedToWindow(this);
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Replaces the adapter; the current row views are dropped when removeAndRecycleExistingViews is
     * set, otherwise they are rebound by the new adapter where their view type allows.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.views.add(this);
        }
        if (removeAndRecycleExistingViews) {
            removeAllViews();
            recycler.attached.clear();
            recycler.pool.clear();
        }
        dataChanged();
    }

    void dataChanged() {
        for (ViewHolder holder : recycler.attached) {
            holder.stale = true;
        }
        requestLayout();
    }

    int itemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    Recycler recycler() {
        return recycler;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A wrap_content height takes all the space offered here, while the library's
        // LinearLayoutManager sizes the list to its rows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout != null) {
            layout.layoutRows(0);
        }
    }

    /** Scrolls the rows vertically by y pixels, binding the rows that come into view. */
    @Override
    public void scrollBy(int x, int y) {
        if (layout != null) {
            layout.layoutRows(y);
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - lastY) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only dragging scrolls here; in the library, lifting the finger after a fast drag also
        // starts a fling.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (dragging || Math.abs(event.getY() - lastY) > touchSlop) {
                dragging = true;
                scrollBy(0, Math.round(lastY - event.getY()));
                lastY = event.getY();
            }
        }
        return true;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Rows default to the full width here, while the library's LinearLayoutManager defaults to
        // wrap_content both ways.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    /** Makes and binds the rows' views; notifyDataSetChanged has the attached views rebound. */
    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : views) {
                view.dataChanged();
            }
        }
    }

    /** A row view and the position it is bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;
        boolean stale;
        boolean placed;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this row was last bound to, or NO_POSITION. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Places the rows; see LinearLayoutManager. */
    public abstract static class LayoutManager {
        RecyclerView view;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        /** Scrolls by dy pixels, then binds and places the rows in view. */
        abstract void layoutRows(int dy);
    }

    /**
     * Hands out bound row views: the attached one already showing a position, or one made or
     * reused from the pool of views that left the screen.
     */
    public final class Recycler {
        final List<ViewHolder> attached = new ArrayList<>();
        final List<ViewHolder> pool = new ArrayList<>();

        @SuppressWarnings("unchecked")
        ViewHolder viewFor(int position) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = null;
            for (ViewHolder h : attached) {
                if (h.position == position && h.viewType == type) {
                    holder = h;
                }
            }
            for (int i = 0; holder == null && i < pool.size(); i++) {
                if (pool.get(i).viewType == type) {
                    holder = pool.remove(i);
                }
            }
            if (holder == null) {
                holder = adapter.onCreateViewHolder(RecyclerView.this, type);
                holder.viewType = type;
            }
            if (!attached.contains(holder)) {
                LayoutParams params = holder.itemView.getLayoutParams();
                addViewInLayout(holder.itemView, -1,
                        params != null ? params : generateDefaultLayoutParams(), true);
                attached.add(holder);
                holder.stale = true;
            }
            if (holder.stale || holder.position != position) {
                holder.position = position;
                holder.stale = false;
                adapter.onBindViewHolder(holder, position);
            }
            return holder;
        }

        /** Moves the views that were not placed in this layout pass to the pool. */
        void endPass() {
            for (int i = attached.size() - 1; i >= 0; i--) {
                ViewHolder holder = attached.get(i);
                if (!holder.placed) {
                    removeViewInLayout(holder.itemView);
                    // The pool grows without bound here; the library's pool keeps five views per
                    // view type by default.
                    pool.add(attached.remove(i));
                }
                holder.placed = false;
            }
        }
    }
}
