package com.velneria.accountbook.base;

/**
 * Base of the list items that are built for display rather than stored. It is not Serializable:
 * a subclass travels in an Intent as a Parcelable.
 */
public abstract class BaseItem {
}
