package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void decodesImagesWithFullColourAndAlpha() {
        Context context = RuntimeEnvironment.getApplication();
        DecodeFormat[] decodeFormat = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                decodeFormat[0] = format;
                return super.setDecodeFormat(format);
            }
        };
        new GlideConfiguration().applyOptions(context, builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat[0]);
    }
}
