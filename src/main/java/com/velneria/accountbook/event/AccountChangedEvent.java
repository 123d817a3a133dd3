package com.velneria.accountbook.event;

/**
 * Posted after a pay account's balance notes were deleted.
 */
public class AccountChangedEvent {
}
