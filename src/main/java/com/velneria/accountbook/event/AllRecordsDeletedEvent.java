package com.velneria.accountbook.event;

/**
 * Posted after every record was deleted.
 */
public class AllRecordsDeletedEvent {
}
