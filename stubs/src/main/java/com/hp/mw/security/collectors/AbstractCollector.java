/*
 * Stand-in for the absent maker's library class AbstractCollector, written from its callers in
 * this project: turns JAAS callbacks into collectors and back.
 */
package com.hp.mw.security.collectors;

import javax.security.auth.callback.Callback;

/** A collector holding its callback, with the conversions between the two. */
public abstract class AbstractCollector implements Collector {

    private final Callback m_callback;

    protected AbstractCollector(Callback callback) {
        m_callback = callback;
    }

    public Callback getCallback() {
        return m_callback;
    }

    /** Wraps each callback in a collector; null gives an empty array. */
    public static Collector[] createCollectors(Callback[] callbacks) {
        Collector[] collectors = new Collector[callbacks == null ? 0 : callbacks.length];
        for (int i = 0; i < collectors.length; i++)
            collectors[i] = new CallbackCollector(callbacks[i]);
        return collectors;
    }

    /** Returns the callbacks the collectors carry; null gives an empty array. */
    public static Callback[] createCallbacks(Collector[] collectors) {
        Callback[] callbacks = new Callback[collectors == null ? 0 : collectors.length];
        for (int i = 0; i < callbacks.length; i++)
            callbacks[i] = collectors[i].getCallback();
        return callbacks;
    }

    private static class CallbackCollector extends AbstractCollector {
        CallbackCollector(Callback callback) {
            super(callback);
        }
    }
}
