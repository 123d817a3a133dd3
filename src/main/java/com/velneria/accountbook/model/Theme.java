package com.velneria.accountbook.model;

/**
 * One entry of the theme list: its name, its sample colour (a colour resource) and its style.
 */
public class Theme {
    private final String name;
    private final int color;
    private final int themeId;

    public Theme(String name, int color, int themeId) {
        this.name = name;
        this.color = color;
        this.themeId = themeId;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public int getThemeId() {
        return themeId;
    }
}
