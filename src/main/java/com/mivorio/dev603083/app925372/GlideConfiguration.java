package com.mivorio.dev603083.app925372;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    public GlideConfiguration() {
    }

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as ARGB_8888 for full colour and alpha, at twice the memory of RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
