package com.velneria.accountbook.event;

/**
 * Posted after a setting changed what menus and lists show. Both posters are settings screens, so
 * the type is TYPE_SETTINGS.
 */
public class MenuRefreshEvent {
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_SETTINGS = 2;

    /**
     * Always TYPE_SETTINGS, because no constructor sets it. No instance ever reports
     * TYPE_CATEGORY.
     */
    private final int type = TYPE_SETTINGS;

    public int getType() {
        return type;
    }
}
