package com.velneria.accountbook.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads an icon picture (a category or account icon) into an image view: an asset Uri such as
 * file:///android_asset/food.png, a file path or a content Uri. A null or empty path clears the
 * view.
 */
public final class AvatarLoader {
    private AvatarLoader() {
    }

    public static void loadAvatar(String path, ImageView view) {
        // Glide.with(view) ties the load to the screen holding the view, and a later load into the
        // same view replaces this one.
        Glide.with(view).load(path).into(view);
    }
}
