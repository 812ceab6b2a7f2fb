/*
 * Stand-in for the absent maker's library interface LogWriter, written from its callers in this
 * project: a named destination of log messages, formatting them with registered formats.
 */
package com.hp.mw.common.util.logging;

import java.util.Enumeration;
import java.util.Locale;

public interface LogWriter {

    String getName();

    void setName(String name);

    Locale getLocale();

    void setLocale(Locale locale);

    /** Starts the writer; until then it drops every message. */
    void init() throws LogException;

    /** Formats the message with the format it names and writes it. */
    boolean write(LogMessage message);

    void destroy() throws LogException;

    void registerMessageFormat(String format, String className) throws LogException;

    void registerMessageFormat(String format, Class clazz) throws LogException;

    void registerMessageFormat(String format, LogMessageFormat messageFormat) throws LogException;

    boolean hasMessageFormat(String format);

    LogMessageFormat getMessageFormat(String format);

    /** The names of the registered formats. */
    Enumeration messageFormats();

    void unregisterMessageFormat(String format) throws LogException;
}
