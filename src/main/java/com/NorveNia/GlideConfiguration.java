package com.NorveNia;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images with full 32-bit colour for better quality at the cost of memory.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
