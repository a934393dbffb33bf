package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market302670Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensThePlayStoreAppWhenOneHandlesMarketLinks() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName store = new ComponentName("com.android.vending", "Store");
        // The activity has to be added before a filter can be attached to it; together the two
        // calls make market: VIEW intents resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);

        new Market302670().runIntent(app);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.mivorio.dev603083.app925372", opened.getDataString());
    }

    @Test
    public void fallsBackToTheWebPageWithoutAStoreApp() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // registered activity resolves, so only an intent the browser's http filter accepts can be
        // started.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        new Market302670().runIntent(app);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev603083.app925372",
                opened.getDataString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void onAnAmazonDeviceALinkWithoutAnAsinShowsAToast() {
        // ShadowBuild sets Build.MANUFACTURER for this test only; no activity is registered here,
        // and the test expects no start at all, only the toast text.
        ShadowBuild.setManufacturer("Amazon");
        new Market302670().runIntent(app);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Unable to open the store page.", ShadowToast.getTextOfLatestToast());
    }
}
