package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Theme and layout helpers shared by the screens and views.
 */
public final class ThemeUtils {
    /** Width in dp at which grids start to fit their column count to the view's width. */
    private static final int ADAPTIVE_MIN_WIDTH_DP = 600;

    private ThemeUtils() {
    }

    /** Adaptive columns are used on wide screens; narrow ones keep the requested count. */
    public static boolean useAdaptiveColumns(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.screenWidthDp >= ADAPTIVE_MIN_WIDTH_DP;
    }

    /** The most pleasing width, in pixels, for a row of columns. */
    public static int getPreferredColumnWidth(Context context) {
        return Math.round(ADAPTIVE_MIN_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
