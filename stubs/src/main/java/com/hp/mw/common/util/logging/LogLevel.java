/*
 * Stand-in for the absent maker's library class LogLevel, written from its callers in this
 * project: the severity of a log message, with a name, a one-letter code and a mask bit.
 */
package com.hp.mw.common.util.logging;

import java.io.Serializable;

/**
 * A type-safe level, ordered CRITICAL, ERROR, WARNING, INFO, STATUS, DEBUG (most severe first). A
 * channel at a level passes messages of that level and of every more severe one, so channels at
 * the handler's initial default STATUS pass everything but DEBUG.
 */
public final class LogLevel implements Serializable {

    private static final LogLevel[] LEVELS = {
        new LogLevel(0, "CRITICAL", "C"),
        new LogLevel(1, "ERROR", "E"),
        new LogLevel(2, "WARNING", "W"),
        new LogLevel(3, "INFO", "I"),
        new LogLevel(4, "STATUS", "S"),
        new LogLevel(5, "DEBUG", "D")
    };

    static final LogLevel CRITICAL = LEVELS[0], ERROR = LEVELS[1], WARNING = LEVELS[2],
        INFO = LEVELS[3], STATUS = LEVELS[4], DEBUG = LEVELS[5];

    private final int m_severity;
    private final String m_name;
    private final String m_code;

    private LogLevel(int severity, String name, String code) {
        m_severity = severity;
        m_name = name;
        m_code = code;
    }

    public String getName() {
        return m_name;
    }

    /** True if a channel at this level passes messages of the given level. */
    public boolean includes(LogLevel level) {
        return level.m_severity <= m_severity;
    }

    /** Returns the level of that name, or null. */
    public static LogLevel getByName(String name) {
        for (LogLevel level : LEVELS)
            if (level.m_name.equals(name))
                return level;
        return null;
    }

    /** Returns the level of that one-letter code, or null. */
    public static LogLevel getByCode(String code) {
        for (LogLevel level : LEVELS)
            if (level.m_code.equals(code))
                return level;
        return null;
    }

    /** Returns the level whose mask bit (0x01 CRITICAL, 0x02 ERROR, 0x04 WARNING, 0x08 INFO, 0x10 STATUS, 0x20 DEBUG) is the decimal or 0x hex value, or null. */
    public static LogLevel getByMask(String mask) {
        try {
            int value = mask.startsWith("0x") ? Integer.parseInt(mask.substring(2), 16) : Integer.parseInt(mask);
            for (LogLevel level : LEVELS)
                if ((1 << level.m_severity) == value)
                    return level;
        } catch (RuntimeException e) {
            // not a mask
        }
        return null;
    }

    public String toString() {
        return m_name;
    }

    private Object readResolve() {
        return LEVELS[m_severity];
    }
}
