/*
 * Stand-in for the absent maker's library class AuditLogMessageFormat, written from its callers in
 * this project: the "$AUDIT$" format, a plain one-line record of a message.
 */
package com.hp.mwlabs.security.auditing;

import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogMessageFormat;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** "AUDIT time LEVEL channel: bundle[key] [arguments]" (or the Throwable or text); nothing is looked up. */
public class AuditLogMessageFormat implements LogMessageFormat {

    public String format(LogMessage message, Locale locale) {
        Object what = message.getResourceName() != null
            ? message.getResourceName() + "[" + message.getKey() + "] " + Arrays.toString(message.getArguments())
            : message.getThrowable() != null ? message.getThrowable() : message.getText();
        return "AUDIT " + new Date(message.getTime()) + " " + message.getLevel() + " " + message.getChannelName() + ": " + what;
    }
}
