/*
 * Stand-in for the absent maker's library class LogMessage, written from its callers in this
 * project: one log record, handed by a channel to the writers and formatted by a LogMessageFormat.
 */
package com.hp.mw.common.util.logging;

/**
 * A message is either (bundle, key, arguments), with an Integer or String key, or a Throwable, or a
 * plain text. Time and thread are those of its creation.
 */
public class LogMessage {

    private final String m_format;
    private final LogLevel m_level;
    private final String m_channelName;
    private final String m_resourceName;
    private final Object m_key;
    private final Object[] m_arguments;
    private final Throwable m_throwable;
    private final String m_text;
    private final long m_time = System.currentTimeMillis();
    private final String m_threadName = Thread.currentThread().getName();

    public LogMessage(String format, LogLevel level, String channelName, String resourceName, Object key,
                      Object[] arguments, Throwable throwable, String text) {
        m_format = format;
        m_level = level;
        m_channelName = channelName;
        m_resourceName = resourceName;
        m_key = key;
        m_arguments = arguments == null ? new Object[0] : arguments;
        m_throwable = throwable;
        m_text = text;
    }

    /** The name of the format that writers use for this message, e.g. "$DEFAULT$". */
    public String getFormat() { return m_format; }

    public LogLevel getLevel() { return m_level; }

    public String getChannelName() { return m_channelName; }

    /** The bundle, or null for a Throwable or text message. */
    public String getResourceName() { return m_resourceName; }

    public Object getKey() { return m_key; }

    public Object[] getArguments() { return m_arguments; }

    public Throwable getThrowable() { return m_throwable; }

    public String getText() { return m_text; }

    public long getTime() { return m_time; }

    public String getThreadName() { return m_threadName; }
}
