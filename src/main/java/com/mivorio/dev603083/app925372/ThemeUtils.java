package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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
        // The width is the current one, so it changes with rotation. Exactly 600 dp already counts
        // as wide.
        return config.screenWidthDp >= ADAPTIVE_MIN_WIDTH_DP;
    }

    /** The most pleasing width, in pixels, for a row of columns. */
    public static int getPreferredColumnWidth(Context context) {
        // 600 dp in pixels. At density 2.0 that is 1200 px, and at 1.5 it is 900 px.
        return Math.round(ADAPTIVE_MIN_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /** The resource id a theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false keeps references unresolved, so data holds the referenced resource id
        // rather than the value it points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context with a theme overlay applied. */
    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a theme colour attribute, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // The array goes back to the pool once its one value is read, and nothing reads it
        // afterwards.
        a.recycle();
        return color;
    }

    /** The colour of text and icons on a toolbar of the themed context. */
    public static int getToolbarColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's disabled alpha, for controls that are off. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme does not set disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha is scaled and the RGB stays. An opaque colour with alpha 0.5 gets
        // round(0.5 × 255) = 128.
        return Color.argb(Math.round(alpha * Color.alpha(activeColor)), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
