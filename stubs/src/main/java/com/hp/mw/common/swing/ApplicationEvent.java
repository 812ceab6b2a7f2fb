/*
 * Stand-in for the absent maker's library class ApplicationEvent, written from its callers in this
 * project: a message for the application's status bar.
 */
package com.hp.mw.common.swing;

import java.util.EventObject;

/** The id and type given by the sender are not needed by the status bar and are not kept. */
public class ApplicationEvent extends EventObject {

    private final String m_message;

    public ApplicationEvent(Object source, long id, int type, String message) {
        super(source);
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
