package com.mivorio.dev603083.app925372;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;

/**
 * Base of the audio screens: sets the content view and the action bar, hands the toolbar colours
 * to the screen once its views exist, and asks for a delayed ad load after the screen shows.
 */
public abstract class MivorioActivity extends Activity {
    private static final long AD_LOAD_DELAY_MS = 2000;

    /**
     * Made with the looper of the creating thread, which is the main thread for an activity, so
     * the ad load runs there.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before any content is set, so this comes before
        // setContentView().
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // Null when the window has no title bar, as after FEATURE_NO_TITLE.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now: the theme's primary colour is the controls background and
        // -1 lets the screen take its icon colour from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // onPostCreate runs after onStart and state restore, so the delay counts from a shown
        // screen.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending ad load so it never runs on a destroyed screen, and frees the Runnable's
        // reference to it.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called with the toolbar background (-1 for none) and icon colour (-1 for the theme's). */
    protected void onToolbarSwatchReady(int themePrimary, int swatchColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called a while after the screen is created, to load ads without slowing its start. */
    public void onDelayedAdLoad() {
    }

    /** The screen has inflated its own items; the base adds none of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The object kept across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses retain state through onRetainCustomNonConfigurationInstance; the
        // new instance gets it from getLastNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether a parent screen of an activity is installed, so an up arrow can lead to it. */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Throws NameNotFoundException when the manifest declares no such activity.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not part of this build; try the next one.
                }
            }
            // Also false for an empty array.
            return false;
        }
    }
}
