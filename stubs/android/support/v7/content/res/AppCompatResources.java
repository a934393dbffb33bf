/*
 * Stand-in for appcompat's AppCompatResources (android.support.v7.content.res), which no registry
 * serves in this form.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
    @SuppressWarnings("deprecation")
    public static ColorStateList getColorStateList(Context context, int resId) {
        // Ignores the context's theme, which the appcompat version applies.
        return context.getResources().getColorStateList(resId);
    }
}
