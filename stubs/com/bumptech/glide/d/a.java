/*
 * Stand-in for Glide's obfuscated options hook (com.bumptech.glide.d.a), which no published Glide
 * has: it is handed the builder before the image loader is built.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
