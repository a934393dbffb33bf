package com.mivorio.dev603083.app925372;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store detection and link opening for {@link Market302670}.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    /** True on Amazon devices, whose store takes amzn:// links. */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The ASIN named by an "asin=" parameter of the sublink, or "" when it names none. */
    public static String getAmazonAsin(String sublink) {
        // Example: "details?asin=B0123&ref=x" gives "B0123". With no '&' after the ASIN, the rest
        // of the sublink is taken.
        int start = sublink.indexOf("asin=");
        if (start < 0) {
            return "";
        }
        start += "asin=".length();
        int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start) : sublink.substring(start, end);
    }

    /** This build is published to Google Play and Amazon only, so no other store is detected. */
    public static boolean isAlternativeStore() {
        return false;
    }

    /** A market:// link to the sublink when an installed store handles it, else null. */
    public static String getStoreLink(Context context, String sublink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + sublink));
        return intent.resolveActivity(context.getPackageManager()) != null ? intent.getDataString() : null;
    }

    /** Opens uri, or fallbackUri when no app handles it; a toast tells when neither opens. */
    public static void openUri(Context context, String uri, String fallbackUri) {
        if (!startView(context, uri) && !startView(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because the context may be an application context, from which startActivity
        // without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
