/*
 * Stand-in for Glide's DecodeFormat, the bitmap decode formats the app's configuration names.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
