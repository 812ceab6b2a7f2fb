/*
 * Stand-in for the absent maker's library class LogEvent, written from its callers in this project:
 * a change of a log handler's writers or channels.
 */
package com.hp.mw.common.util.logging;

import java.util.EventObject;

public class LogEvent extends EventObject {

    private final String m_writerName;
    private final String m_channelName;

    /** Either name may be null when the change concerns no writer or no channel. */
    public LogEvent(Object source, String writerName, String channelName) {
        super(source);
        m_writerName = writerName;
        m_channelName = channelName;
    }

    public String getWriterName() {
        return m_writerName;
    }

    public String getChannelName() {
        return m_channelName;
    }
}
