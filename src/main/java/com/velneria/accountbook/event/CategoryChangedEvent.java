package com.velneria.accountbook.event;

import com.velneria.accountbook.base.BaseEvent;

/**
 * Posted after records changed in a way that alters category totals (a record added, edited or
 * deleted). It can be aimed at some subscribers with setReceivers.
 */
public class CategoryChangedEvent extends BaseEvent {
}
