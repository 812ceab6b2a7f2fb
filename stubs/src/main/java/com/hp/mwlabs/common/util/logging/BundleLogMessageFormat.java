/*
 * Stand-in for the absent maker's library class BundleLogMessageFormat, written from its callers in
 * this project: the "$DEFAULT$" format, which takes each message's text from its resource bundle.
 */
package com.hp.mwlabs.common.util.logging;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogMessageFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * One line "time LEVEL [channel] (thread) text", followed by the stack trace of the message's
 * Throwable and, for errors, of every Throwable among its arguments. The bundle is found through the caller's class loader (the thread-context property
 * com.hp.mw.csf.service.class-loader, else the thread's context class loader), then this class's
 * loader. Never throws: a missing bundle or key gives "bundle[key] [arguments]".
 */
public class BundleLogMessageFormat implements LogMessageFormat {

    public String format(LogMessage message, Locale locale) {
        Locale loc = locale != null ? locale : Locale.getDefault();
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(message.getTime())))
            .append(' ').append(message.getLevel()).append(" [").append(message.getChannelName())
            .append("] (").append(message.getThreadName()).append(") ");
        if (message.getResourceName() != null)
            line.append(text(message.getResourceName(), String.valueOf(message.getKey()), message.getArguments(), loc));
        else if (message.getThrowable() != null)
            line.append(message.getThrowable());
        else
            line.append(message.getText());
        appendTrace(line, message.getThrowable());
        for (Object argument : message.getArguments())
            if (argument instanceof Throwable && LogConstants.LOG_LEVEL_ERROR.includes(message.getLevel()))
                appendTrace(line, (Throwable) argument);
        return line.toString();
    }

    private String text(String resourceName, String key, Object[] args, Locale loc) {
        try {
            ClassLoader loader = (ClassLoader) ThreadContextManager.getContextProperty(
                "com.hp.mw.csf.service.class-loader", Thread.currentThread().getContextClassLoader());
            ResourceBundle bundle;
            try {
                bundle = ResourceBundle.getBundle(resourceName, loc, loader);
            } catch (RuntimeException e) {
                bundle = ResourceBundle.getBundle(resourceName, loc, getClass().getClassLoader());
            }
            return new MessageFormat(bundle.getString(key), loc).format(args);
        } catch (RuntimeException e) {
            return resourceName + "[" + key + "]" + (args.length == 0 ? "" : " " + Arrays.toString(args));
        }
    }

    private static void appendTrace(StringBuilder line, Throwable throwable) {
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace, true));
            line.append(System.lineSeparator()).append(trace.toString().trim());
        }
    }
}
