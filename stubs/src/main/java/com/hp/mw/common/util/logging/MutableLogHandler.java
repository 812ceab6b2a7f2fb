/*
 * Stand-in for the absent maker's library interface MutableLogHandler, written from its callers in
 * this project: a log handler whose writers, channels and default level can be changed.
 */
package com.hp.mw.common.util.logging;

import java.util.Enumeration;

public interface MutableLogHandler extends LogHandler {

    LogLevel getDefaultLogLevel();

    void setDefaultLogLevel(LogLevel level);

    /** Starts the writer (its init()) and registers it under its name. */
    void registerWriter(LogWriter writer) throws LogException;

    /** Detaches the writer from all channels, unregisters and destroys it. */
    void unregisterWriter(String name) throws LogException;

    /** The registered writer of that name, or null. */
    LogWriter getWriter(String name);

    boolean hasWriter(String name);

    /** A snapshot of the registered LogWriters. */
    Enumeration writers();

    /** Attaches a registered writer to a channel ("" is the root). */
    void addWriter(String writerName, String channelName) throws LogException;

    MutableLogChannel getMutableChannel(String name);

    /** The channel of that name; when absent, null unless create is true. */
    MutableLogChannel getMutableChannel(String name, boolean create);

    /** A snapshot of the MutableLogChannels. */
    Enumeration channels();

    void addLogListener(LogListener listener);

    void removeLogListener(LogListener listener);
}
