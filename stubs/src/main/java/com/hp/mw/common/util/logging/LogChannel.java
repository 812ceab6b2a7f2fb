/*
 * Stand-in for the absent maker's library interface LogChannel, written from its callers in this
 * project: a named channel that passes messages at or above its level to the writers.
 */
package com.hp.mw.common.util.logging;

/**
 * Messages are named by (bundle, number or key, arguments); Throwables are ordinary arguments and
 * keep their position.
 */
public interface LogChannel {

    String getName();

    LogLevel getLevel();

    void log(LogLevel level, String resourceName, int id, Object... args);

    void log(LogLevel level, String resourceName, String key, Object... args);

    void log(LogLevel level, Throwable throwable);

    void log(LogLevel level, String text);

    void debug(String resourceName, String key, Object... args);

    void info(String resourceName, String key, Object... args);

    void status(String resourceName, String key, Object... args);

    void warn(String resourceName, String key, Object... args);

    void error(String resourceName, String key, Object... args);
}
