/*
 * Stand-in for the absent maker's library class FlowLogMessageFormat, written from its callers in
 * this project: the "$FLOW$" format, a plain one-line record of a message.
 */
package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogMessageFormat;

import java.util.Arrays;
import java.util.Locale;

/** "time thread channel bundle[key] [arguments]" (or the Throwable or text); nothing is looked up. */
public class FlowLogMessageFormat implements LogMessageFormat {

    public String format(LogMessage message, Locale locale) {
        Object what = message.getResourceName() != null
            ? message.getResourceName() + "[" + message.getKey() + "] " + Arrays.toString(message.getArguments())
            : message.getThrowable() != null ? message.getThrowable() : message.getText();
        return message.getTime() + " " + message.getThreadName() + " " + message.getChannelName() + " " + what;
    }
}
