/*
 * Puts RecyclerViews into a FrameLayout in a Robolectric activity and idles the main looper so
 * they are laid out, then checks two custom classes. DetachingRecyclerView gives up its adapter
 * and rows when removed from its parent. ColumnGridLayoutManager keeps its requested column count
 * at the default screen width. On an 800dp screen it fits rows of 266 px, also after the list is
 * detached and attached again.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Rows of 100 px showing their position. */
    private static final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        Rows(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // -1 is MATCH_PARENT for the width; the fixed 100 px height makes the number of
            // laid-out rows depend only on the list's height and item count.
            row.setLayoutParams(new ViewGroup.LayoutParams(-1, 100));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /**
     * Setting the frame as content view attaches the view to the window; idling the main looper
     * runs the layout passes so that children exist before the assertions.
     */
    private void show(RecyclerView view, int height) {
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(-1, height));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Rows(3));
        show(list, 450);
        // At 100 px per row, all three items fit in 450 px, so each one has a child view.
        assertEquals(3, list.getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        // The test expects the adapter to be null and the rows gone right after the removal,
        // without idling the looper.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    private ColumnGridLayoutManager showGrid() {
        RecyclerView grid = new RecyclerView(activity);
        // 2 is the requested column count, which the narrow-screen test expects to stay unchanged.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);
        grid.setAdapter(new Rows(12));
        show(grid, 450);
        return layout;
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void columnGridFitsItsColumnsToTheWidthOnWideScreens() {
        // Preferred width 600 px over 2 columns: 800 px fits 3 columns of 266 px best, again
        // when the list is attached anew.
        RecyclerView grid = showGrid().recyclerRef.get();
        assertEquals(266, grid.getChildAt(0).getWidth());
        ViewGroup frame = (ViewGroup) grid.getParent();
        frame.removeView(grid);
        frame.addView(grid);
        // Re-adding the view and idling again makes the manager lay out the freshly attached list,
        // so this second check covers the attach path.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(266, grid.getChildAt(0).getWidth());
    }

    @Test
    public void columnGridKeepsTheRequestedColumnsOnNarrowScreens() {
        ColumnGridLayoutManager layout = showGrid();
        // At the default test screen width, columnCount stays at the 2 passed to the constructor.
        assertEquals(2, layout.columnCount);
    }
}
