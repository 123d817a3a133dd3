package com.velneria.accountbook.model;

/**
 * One icon of the icon picker: its path (an asset such as "file:///android_asset/0.png" or a
 * file) and whether it is the chosen one.
 */
public class CategoryListDrawableModel {
    /**
     * Mutable so the selection can move between items without rebuilding them; iconSrc stays
     * fixed.
     */
    private boolean selected;
    private final String iconSrc;

    public CategoryListDrawableModel(boolean selected, String iconSrc) {
        this.selected = selected;
        this.iconSrc = iconSrc;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getIconSrc() {
        return iconSrc;
    }
}
