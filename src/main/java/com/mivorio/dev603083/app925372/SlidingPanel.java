/*
 * A LinearLayout that, when inflated from XML, reads an animation duration from its styled
 * attributes (300 ms when absent) and loads the fade animation resource. It holds a listener that
 * sets the panel to GONE when an animation it is attached to ends. SavedState carries a visibility
 * value through a Parcel after the superclass state.
 */
package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean isHidden = false;
    private Animation fadeAnimation = null;

    /**
     * GONE, unlike INVISIBLE, also removes the panel from layout, so siblings take over its space
     * once the animation ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The styled attributes are read with no default style attribute or resource, so only XML
        // attributes and the theme supply values. The TypedArray must be recycled once the
        // duration is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 ms applies when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The Parcel holds the superclass state first and then visibility as one int. The constructor
     * and writeToParcel must keep this order, or restored values will be read from the wrong
     * positions.
     */
    static class SavedState extends BaseSavedState
    {
        int visibility;

        private SavedState(Parcel in)
        {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
