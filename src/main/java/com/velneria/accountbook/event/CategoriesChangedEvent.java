package com.velneria.accountbook.event;

/**
 * Posted after the category list itself changed (added, deleted, activated, sorted).
 */
public class CategoriesChangedEvent {
    /**
     * The type of an event built with the no-argument constructor: a plain change that subscribers
     * reload on.
     */
    public static final int TYPE_DEFAULT = 0;
    /** Only the order changed. */
    public static final int TYPE_SORT = 1;
    /** Subscribers that reload on a change skip this one. */
    public static final int TYPE_SKIP_REFRESH = 2;

    private final int type;

    public CategoriesChangedEvent() {
        this(TYPE_DEFAULT);
    }

    public CategoriesChangedEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
