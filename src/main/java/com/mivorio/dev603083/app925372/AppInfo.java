package com.mivorio.dev603083.app925372;

import android.content.Context;

/**
 * The app's name and colour, for texts and tints.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app's name, as the launcher shows it; the theme colour does not change it. */
    public static String getAppName(Context context, int themeColor) {
        // loadLabel returns a CharSequence; toString drops any styling the label carries.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The accent colour of the context's theme. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
    }
}
