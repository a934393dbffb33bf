package com.mivorio.dev603083.app925372;

import android.app.Activity;
import android.widget.LinearLayout;

import com.mivorio.ads.BannerAds;

/**
 * Loads the screens' banner ads through the ad network.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        // A screen without an ad container gets no banner, and the ad network is not called.
        if (adLayout != null) {
            BannerAds.load(activity, adLayout);
        }
    }

    /** Reloads the banners when a screen comes back. */
    public static void refresh() {
        BannerAds.reload();
    }
}
