/*
 * Stand-in for the absent maker's library class StateBroadcasterSupport, written from its callers in
 * this project: keeps listeners and fires state events to them.
 */
package com.hp.mw.common.util.state;

import java.util.concurrent.CopyOnWriteArrayList;

/** A list of {@link StateListener}s and the means to tell them of a change. */
public class StateBroadcasterSupport implements StateBroadcaster {

    private final CopyOnWriteArrayList<StateListener> m_listeners = new CopyOnWriteArrayList<>();

    public void addStateListener(StateListener listener) {
        m_listeners.addIfAbsent(listener);
    }

    public void removeStateListener(StateListener listener) {
        m_listeners.remove(listener);
    }

    /** Tells every listener of the event, in the order they were added. */
    public void fireStateEvent(StateEvent event) {
        for (StateListener listener : m_listeners)
            listener.stateChanged(event);
    }
}
