/* Stand-in for the maker's common library: a registry of listeners grouped by listener type. */
package com.pf.common.utility;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class r {

    /**
     * Marker for listener types kept in the registry.
     */
    public interface b_2 {
    }

    /**
     * Called once for each registered listener of a type.
     */
    public interface a_2<T> {
        void a(T listener);
    }

    private final Map<Class<?>, List<Object>> listeners = new ConcurrentHashMap<>();

    /**
     * Adds a listener; adding the same one again has no effect.
     */
    public <T extends b_2> void a(Class<T> type, T listener) {
        if (listener == null) {
            return;
        }
        List<Object> list = listeners.get(type);
        if (list == null) {
            listeners.putIfAbsent(type, new CopyOnWriteArrayList<>());
            list = listeners.get(type);
        }
        ((CopyOnWriteArrayList<Object>) list).addIfAbsent(listener);
    }

    public <T extends b_2> void b(Class<T> type, T listener) {
        List<Object> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Runs the action for every listener of the type, in the order they were added.
     */
    public <T extends b_2> void a(Class<T> type, a_2<T> action) {
        List<Object> list = listeners.get(type);
        if (list == null) {
            return;
        }
        for (Object listener : list) {
            action.a(type.cast(listener));
        }
    }
}
