/*
 * Opens the store page for the sublink held in string resources, choosing Amazon, an alternative
 * store or Google Play from what MarketLinks reports, with a web address as fallback.
 */
package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.widget.Toast;

public class Market302670 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market302670_sublink);
        boolean isAmazon = MarketLinks.isAmazon();
        if (isAmazon) {
            String asin = MarketLinks.getAmazonAsin(sublink);
            // An empty ASIN means no Amazon page can be built, so the user only sees a toast.
            if (asin.length() > 0) {
                String fallback = "http://www.amazon.com/gp/mas/dl/" + asin;
                MarketLinks.openUri(context, "amzn://apps/" + asin, fallback);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternativeStore()) {
            String storeLink = MarketLinks.getStoreLink(context, sublink);
            // A null or empty store link does nothing, with no message to the user.
            if (storeLink != null && !storeLink.equals("")) {
                MarketLinks.openUri(context, storeLink, storeLink);
            }
        } else {
            MarketLinks.openUri(context, "market://" + sublink, getGooglePlayWebLink(sublink));
        }
    }

    /**
     * A sublink starting with details? or developer? gets apps/ inserted after the store path, one
     * starting with dev? uses the https apps/ path, and any other sublink is appended to the bare
     * store path.
     */
    private String getGooglePlayWebLink(String sublink) {
        String webLink = "http://play.google.com/store/";
        if (sublink.startsWith("details?")) {
            webLink += "apps/";
        } else if (sublink.startsWith("developer?")) {
            webLink += "apps/";
        } else if (sublink.startsWith("dev?")) {
            webLink = "https://play.google.com/store/apps/";
        }
        return webLink + sublink;
    }
}
