package com.velneria.accountbook.event;

import android.os.Handler;
import android.os.Looper;

import com.velneria.accountbook.base.BaseEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one event bus, over greenrobot EventBus 2.4: subscribers declare public
 * onEventMainThread(SomeEvent) methods, which run on the main thread.
 */
public final class EventBus {
    private static final de.greenrobot.event.EventBus BUS = de.greenrobot.event.EventBus.getDefault();
    /** Registered subscribers, for events aimed at some of them (BaseEvent.setReceivers). */
    private static final List<Object> subscribers = new CopyOnWriteArrayList<>();

    private EventBus() {
    }

    /**
     * Registering twice is harmless: the second call does nothing.
     */
    public static void register(Object subscriber) {
        // The check keeps subscribers free of duplicates. A duplicate would receive an aimed event
        // twice.
        if (!BUS.isRegistered(subscriber)) {
            BUS.register(subscriber);
            subscribers.add(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        BUS.unregister(subscriber);
        subscribers.remove(subscriber);
    }

    /**
     * A BaseEvent with receivers goes only to the registered subscribers that are instances of one
     * of them; every other event goes to all subscribers of its type.
     */
    public static void post(Object event) {
        // Only a BaseEvent can carry receivers. A null list sends the event through the bus, while
        // an empty non-null list reaches no one.
        List<Class<?>> receivers = event instanceof BaseEvent ? ((BaseEvent) event).getReceivers() : null;
        if (receivers == null) {
            BUS.post(event);
            return;
        }
        // Aimed events bypass greenrobot entirely, so they reach only onEventMainThread methods.
        for (Object subscriber : subscribers) {
            for (Class<?> receiver : receivers) {
                if (receiver.isInstance(subscriber)) {
                    deliver(subscriber, event);
                    // The break means a subscriber matching several receivers still gets the event
                    // once.
                    break;
                }
            }
        }
    }

    private static void deliver(final Object subscriber, final Object event) {
        // getMethods returns only public methods, inherited ones included. A subscriber method
        // that is not public is never found.
        for (final Method method : subscriber.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().equals("onEventMainThread") && params.length == 1 && params[0].isInstance(event)) {
                Runnable call = () -> {
                    try {
                        method.invoke(subscriber, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("event delivery failed: " + method, e);
                    }
                };
                // On the main thread the call runs at once, inside post. From any other thread it
                // is queued on the main looper and runs later.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    call.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(call);
                }
                // Only the first matching method runs, and getMethods returns methods in no set
                // order. Overloads for an event's supertypes therefore get just one call.
                return;
            }
        }
    }
}
