/*
 * Stand-in for Glide's GlideBuilder in the form the app calls (no published Glide has the field
 * g): it holds the default bitmap decode format.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
