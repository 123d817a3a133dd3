package com.velneria.accountbook.event;

/**
 * Posted after the first day of the accounting month changed.
 */
public class FirstDayChangedEvent {
}
