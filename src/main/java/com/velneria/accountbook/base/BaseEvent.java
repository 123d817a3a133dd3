package com.velneria.accountbook.base;

import java.util.List;

/**
 * Base of the events that can be aimed at some subscribers only. With no receivers set the event
 * reaches every subscriber; with receivers set, event.EventBus delivers it only to subscribers
 * that are instances of one of those classes.
 */
public abstract class BaseEvent {
    /**
     * Null unless set. A subscriber that is a subclass of a listed class also receives the event.
     */
    private List<Class<?>> receivers;

    public List<Class<?>> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<Class<?>> receivers) {
        this.receivers = receivers;
    }
}
