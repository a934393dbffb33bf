/*
 * Builds two custom views from Robolectric attribute sets and checks how they react: SlidingPanel
 * turns GONE when its animation listener reports the end, and TintableImageView applies its
 * tintColor attribute as an SRC_IN colour filter, which setTint with a null tint removes.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanelViewsTest {
    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "150").build();
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(), attrs);

        // The listener is called directly with a null Animation, so onAnimationEnd has to work
        // without reading its argument.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndClearsWithNoTint() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "#ff0000").build();
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(), attrs);
        // #ff0000 parses to Color.RED, so the filter built from the attribute must equal a red
        // SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        TintableImageView.setTint(view, R.drawable.ic_play_black_24dp, null);
        assertNull(view.getColorFilter());
    }
}
