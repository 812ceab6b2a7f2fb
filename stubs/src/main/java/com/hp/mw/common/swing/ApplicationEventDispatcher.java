/*
 * Stand-in for the absent maker's library class ApplicationEventDispatcher, written from its
 * callers in this project: hands application events, sent from any thread, to their listeners.
 */
package com.hp.mw.common.swing;

import java.util.EventListener;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationEventDispatcher {

    /** Receives the dispatched events; AbstractSwingApplication's primary status bar is one. */
    public interface Listener extends EventListener {
        void handleApplicationEvent(ApplicationEvent event);
    }

    private static final ApplicationEventDispatcher s_instance = new ApplicationEventDispatcher();

    private final CopyOnWriteArrayList m_listeners = new CopyOnWriteArrayList();

    public static ApplicationEventDispatcher sharedInstance() {
        return s_instance;
    }

    public void addApplicationEventListener(Listener listener) {
        m_listeners.add(listener);
    }

    /** Calls each listener on the caller's thread. */
    public void dispatchApplicationEvent(ApplicationEvent event) {
        for (Iterator i = m_listeners.iterator(); i.hasNext();)
            ((Listener) i.next()).handleApplicationEvent(event);
    }
}
