package com.velneria.accountbook.model;

import androidx.annotation.ColorRes;
import androidx.annotation.StyleRes;

/**
 * One entry of the theme list: its display name, its primary colour and its style.
 */
public final class Theme {
    private final String name;
    /**
     * Both ids are resource references, not an ARGB colour or a live theme; resolve the colour
     * through a Context before drawing.
     */
    @ColorRes
    private final int color;
    @StyleRes
    private final int themeId;

    public Theme(String name, @ColorRes int color, @StyleRes int themeId) {
        this.name = name;
        this.color = color;
        this.themeId = themeId;
    }

    public String getName() {
        return name;
    }

    @ColorRes
    public int getColor() {
        return color;
    }

    @StyleRes
    public int getThemeId() {
        return themeId;
    }
}
