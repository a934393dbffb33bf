/*
 * Stand-in for the ad network's banner service, which is not rebuilt here: it accepts the
 * requests and shows no ad.
 */
package com.mivorio.ads;

import android.app.Activity;
import android.view.ViewGroup;

public final class BannerAds {
    private BannerAds() {
    }

    /** Would load a banner into the container; the stand-in leaves it empty. */
    public static void load(Activity activity, ViewGroup container) {
    }

    /** Would reload the banners shown; the stand-in has none. */
    public static void reload() {
    }
}
