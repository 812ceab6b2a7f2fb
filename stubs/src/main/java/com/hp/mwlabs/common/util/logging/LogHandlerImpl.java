/*
 * Stand-in for the absent maker's library class LogHandlerImpl, written from its callers in this
 * project: the log handler, holding writers and channels by name and passing each message to the
 * writers of its channel and of the channel's ancestors.
 */
package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogEvent;
import com.hp.mw.common.util.logging.LogException;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.LogListener;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogWriter;
import com.hp.mw.common.util.logging.MutableLogChannel;
import com.hp.mw.common.util.logging.MutableLogHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages are written in the caller's thread, each by the writers of its channel and of the
 * channel's ancestors up to the root "" (the parent of "a.b" is "a", of "a" it is ""), each writer
 * once. Only the level of the originating channel is checked. Listeners are told outside the locks.
 */
public class LogHandlerImpl implements MutableLogHandler {

    public static final String CLASS = LogHandlerImpl.class.getName();
    private static final String DEFAULT_FORMAT = "$DEFAULT$";

    private final Map<String, LogWriter> m_writers = new LinkedHashMap<>();
    private final Map<String, Channel> m_channels = new LinkedHashMap<>();
    private final List<LogListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile LogLevel m_defaultLevel = LogConstants.LOG_LEVEL_STATUS;

    public LogHandlerImpl() {
    }

    public LogLevel getDefaultLogLevel() {
        return m_defaultLevel;
    }

    public void setDefaultLogLevel(LogLevel level) {
        m_defaultLevel = level;
    }

    public void registerWriter(LogWriter writer) throws LogException {
        writer.init();
        synchronized (this) {
            m_writers.put(writer.getName(), writer);
        }
        fire(0, writer.getName(), null);
    }

    public void unregisterWriter(String name) throws LogException {
        LogWriter writer;
        synchronized (this) {
            writer = m_writers.remove(name);
            for (Channel channel : m_channels.values())
                channel.m_writerNames.remove(name);
        }
        if (writer != null) {
            writer.destroy();
            fire(1, name, null);
        }
    }

    public synchronized LogWriter getWriter(String name) {
        return m_writers.get(name);
    }

    public synchronized boolean hasWriter(String name) {
        return m_writers.containsKey(name);
    }

    public synchronized Enumeration writers() {
        return Collections.enumeration(new ArrayList<>(m_writers.values()));
    }

    public void addWriter(String writerName, String channelName) throws LogException {
        getMutableChannel(channelName).addWriter(writerName);
    }

    public LogChannel getChannel() {
        return getChannel((String) ThreadContextManager.getContextProperty("com.hp.mw.common.util.logging.channel.name", ""));
    }

    public LogChannel getChannel(String name) {
        return getMutableChannel(name, true);
    }

    public MutableLogChannel getMutableChannel(String name) {
        return getMutableChannel(name, true);
    }

    public MutableLogChannel getMutableChannel(String name, boolean create) {
        Channel channel;
        synchronized (this) {
            channel = m_channels.get(name);
            if (channel != null || !create)
                return channel;
            channel = new Channel(name, m_defaultLevel);
            m_channels.put(name, channel);
        }
        fire(4, null, name);
        return channel;
    }

    public synchronized Enumeration channels() {
        return Collections.enumeration(new ArrayList<>(m_channels.values()));
    }

    public void addLogListener(LogListener listener) {
        m_listeners.add(listener);
    }

    public void removeLogListener(LogListener listener) {
        m_listeners.remove(listener);
    }

    /** Tells the listeners: 0 registered, 1 unregistered, 2 added, 3 removed, 4 channel created. */
    private void fire(int type, String writerName, String channelName) {
        LogEvent event = new LogEvent(this, writerName, channelName);
        for (LogListener listener : m_listeners) {
            switch (type) {
                case 0: listener.writerRegistered(event); break;
                case 1: listener.writerUnregistered(event); break;
                case 2: listener.writerAdded(event); break;
                case 3: listener.writerRemoved(event); break;
                default: listener.channelCreated(event);
            }
        }
    }

    /** Hands the message to the writers of the channel and its ancestors, each once. */
    private void dispatch(String channelName, LogMessage message) {
        Set<LogWriter> targets = new LinkedHashSet<>();
        synchronized (this) {
            for (String name = channelName; name != null; name = name.isEmpty() ? null : name.substring(0, Math.max(name.lastIndexOf('.'), 0))) {
                Channel channel = m_channels.get(name);
                if (channel != null)
                    for (String writerName : channel.m_writerNames)
                        if (m_writers.containsKey(writerName))
                            targets.add(m_writers.get(writerName));
            }
        }
        for (LogWriter writer : targets)
            writer.write(message);
    }

    /** A channel of this handler; its writer names are guarded by the handler's lock. */
    private class Channel implements MutableLogChannel {

        private final String m_name;
        private volatile LogLevel m_level;
        private final Set<String> m_writerNames = new LinkedHashSet<>();

        Channel(String name, LogLevel level) {
            m_name = name;
            m_level = level;
        }

        public String getName() {
            return m_name;
        }

        public LogLevel getLevel() {
            return m_level;
        }

        public void setLevel(LogLevel level) {
            m_level = level;
        }

        public boolean hasWriter(String writerName) {
            synchronized (LogHandlerImpl.this) {
                return m_writerNames.contains(writerName);
            }
        }

        public void addWriter(String writerName) throws LogException {
            synchronized (LogHandlerImpl.this) {
                if (!m_writers.containsKey(writerName))
                    throw new LogException(CLASS, 1, null, writerName);
                m_writerNames.add(writerName);
            }
            fire(2, writerName, m_name);
        }

        public void removeWriter(String writerName) throws LogException {
            synchronized (LogHandlerImpl.this) {
                m_writerNames.remove(writerName);
            }
            fire(3, writerName, m_name);
        }

        public Enumeration writers() {
            List<LogWriter> result = new ArrayList<>();
            synchronized (LogHandlerImpl.this) {
                for (String writerName : m_writerNames)
                    if (m_writers.containsKey(writerName))
                        result.add(m_writers.get(writerName));
            }
            return Collections.enumeration(result);
        }

        private void log(LogLevel level, String resourceName, Object key, Object[] args, Throwable throwable, String text) {
            if (m_level.includes(level))
                dispatch(m_name, new LogMessage(DEFAULT_FORMAT, level, m_name, resourceName, key, args, throwable, text));
        }

        public void log(LogLevel level, String resourceName, int id, Object... args) {
            log(level, resourceName, Integer.valueOf(id), args, null, null);
        }

        public void log(LogLevel level, String resourceName, String key, Object... args) {
            log(level, resourceName, key, args, null, null);
        }

        public void log(LogLevel level, Throwable throwable) {
            log(level, null, null, null, throwable, null);
        }

        public void log(LogLevel level, String text) {
            log(level, null, null, null, null, text);
        }

        public void debug(String resourceName, String key, Object... args) {
            log(LogConstants.LOG_LEVEL_DEBUG, resourceName, key, args);
        }

        public void info(String resourceName, String key, Object... args) {
            log(LogConstants.LOG_LEVEL_INFO, resourceName, key, args);
        }

        public void status(String resourceName, String key, Object... args) {
            log(LogConstants.LOG_LEVEL_STATUS, resourceName, key, args);
        }

        public void warn(String resourceName, String key, Object... args) {
            log(LogConstants.LOG_LEVEL_WARNING, resourceName, key, args);
        }

        public void error(String resourceName, String key, Object... args) {
            log(LogConstants.LOG_LEVEL_ERROR, resourceName, key, args);
        }
    }
}
