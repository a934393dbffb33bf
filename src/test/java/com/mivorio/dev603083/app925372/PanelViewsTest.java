package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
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
    public void slidingPanelHidesWhenItsAnimationEndsAndKeepsItsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "150").build();
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(), attrs);

        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());

        Parcel parcel = Parcel.obtain();
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(View.GONE);
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        assertEquals(View.GONE, state.visibility);
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndClearsWithNoTint() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "#ff0000").build();
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(), attrs);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        TintableImageView.setTint(view, R.drawable.ic_play_black_24dp, null);
        assertNull(view.getColorFilter());
    }
}
