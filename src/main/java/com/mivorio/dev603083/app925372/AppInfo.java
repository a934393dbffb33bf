package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's name and colour, for texts and tints.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app's name, as the launcher shows it; the theme colour does not change it. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The accent colour of the context's theme. */
    public static int getThemeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
