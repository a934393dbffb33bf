/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList, in SRC_IN
 * mode. The list comes from the tintColor attribute at inflation or from setTint. The filter color
 * matches the current drawable state, and drawableStateChanged reapplies it when the list is
 * stateful, so a pressed color can show while the view is pressed.
 */
package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView subclass that allows tinting without needing to use
 * Drawable.mutate(); the tint is applied as a color filter.
 */
public class TintableImageView extends ImageView
{

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * This constructor reads no attributes, so the view has no tint until setTint is called.
     */
    public TintableImageView(Context context)
    {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle)
    {
        if (context == null) return;

        try
        {
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

            // A resource reference goes through AppCompatResources, which resolves color state
            // list resources on older platforms as well. Otherwise the attribute is read as an
            // inline color or a null list.
            int tintResId = array.getResourceId(R.styleable.TintableImageView_tintColor, 0);

            if (tintResId != 0)
            {
                tintList = AppCompatResources.getColorStateList(context, tintResId);
            }
            else
            {
                tintList = array.getColorStateList(R.styleable.TintableImageView_tintColor);
            }

            array.recycle();

            applyTint();
        }
        catch (Resources.NotFoundException e)
        {
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so it needs no
        // reapplying.
        if (tintList != null && tintList.isStateful())
        {
            applyTint();
        }
    }

    private void applyTint()
    {
        if (tintList != null)
        {
            // 0 is used when the list has no color for the current state.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Sets the image and tint together. imageResId 0 clears the image; a null tint removes the tint and
     * any color filter.
     */
    public static void setTint(TintableImageView tintableImageView, int imageResId, ColorStateList tint)
    {
        if (tintableImageView == null)
        {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        if (imageResId != 0)
            tintableImageView.setImageResource(imageResId);
        else
        {
            tintableImageView.setImageDrawable(null);
        }

        // The tint and mode are stored on the view so that later state changes reapply this tint.
        // A null tint stored here makes drawableStateChanged and applyTint do nothing.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        tintableImageView.tintList = tint;
        tintableImageView.tintMode = mode;
        if (tint != null)
        {
            tintableImageView.setColorFilter(tint.getColorForState(tintableImageView.getDrawableState(), 0), mode);

            tintableImageView.invalidate(); // The color filter has changed.
        }
        else
        {
            tintableImageView.clearColorFilter();
        }
    }
}
