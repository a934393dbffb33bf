/*
 * Checks that Glide, parsing the manifest, finds a GlideConfiguration module and that applying the
 * found modules' options sets PREFER_ARGB_8888 as the decode format.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesWithFullColourAndAlpha() {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        boolean found = false;
        for (GlideModule module : modules) {
            // The |= keeps found true once any module matches.
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
        DecodeFormat[] decodeFormat = new DecodeFormat[1];
        // Records the last format a module passes in. If no module sets one, the slot stays null
        // and the assertion fails.
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                decodeFormat[0] = format;
                return super.setDecodeFormat(format);
            }
        };
        for (GlideModule module : modules) {
            module.applyOptions(context, builder);
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat[0]);
    }
}
