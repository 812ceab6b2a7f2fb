/*
 * Stand-in for the absent maker's library interface LogMessageFormat, written from its callers in
 * this project: turns a log message into one text.
 */
package com.hp.mw.common.util.logging;

import java.util.Locale;

public interface LogMessageFormat {

    /** The text without a trailing newline; a null locale means the default one. */
    String format(LogMessage message, Locale locale);
}
