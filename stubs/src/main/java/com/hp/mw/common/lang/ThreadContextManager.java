/*
 * Stand-in for the absent maker's library class ThreadContextManager, written from its callers in
 * this project: a per-thread stack of property layers.
 */
package com.hp.mw.common.lang;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Each thread has its own stack; properties are written to the top layer and read from the top
 * down. Callers push and pop in pairs.
 */
public class ThreadContextManager {

    private static final ThreadLocal<Deque<Map<String, Object>>> s_layers = ThreadLocal.withInitial(ArrayDeque::new);

    /** Pushes an empty layer. */
    public static void pushContextLayer(Object owner) {
        s_layers.get().push(new HashMap<>());
    }

    /** Pushes a layer holding a copy of the properties. */
    public static void pushContextLayer(Object owner, Map properties) {
        s_layers.get().push(new HashMap<String, Object>(properties));
    }

    /** Pops the top layer. */
    public static void popContextLayer(Object owner) {
        s_layers.get().pop();
    }

    public static void setContextProperty(String name, Object value) {
        s_layers.get().getFirst().put(name, value);
    }

    public static void setContextProperties(Map properties) {
        s_layers.get().getFirst().putAll(properties);
    }

    /** The value in the topmost layer that has the name, else the default. */
    public static Object getContextProperty(String name, Object defaultValue) {
        for (Map<String, Object> layer : s_layers.get())
            if (layer.containsKey(name))
                return layer.get(name);
        return defaultValue;
    }
}
