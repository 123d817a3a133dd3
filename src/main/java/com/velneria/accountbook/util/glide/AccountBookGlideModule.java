package com.velneria.accountbook.util.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module; Glide's annotation processor generates GlideApp and GlideRequest in
 * this package from it.
 */
@GlideModule
public final class AccountBookGlideModule extends AppGlideModule {
    /**
     * No library declares Glide modules in a manifest, so Glide skips looking for them.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
