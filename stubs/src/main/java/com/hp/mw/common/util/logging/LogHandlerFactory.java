/*
 * Stand-in for the absent maker's library class LogHandlerFactory, written from its callers in this
 * project: holds the log handler of the whole JVM.
 */
package com.hp.mw.common.util.logging;

import com.hp.mwlabs.common.util.logging.LogHandlerImpl;

public class LogHandlerFactory {

    private static LogHandler s_handler;

    public static synchronized void setHandler(LogHandler handler) {
        s_handler = handler;
    }

    /** The handler set, else a handler without writers made on first use. */
    public static synchronized LogHandler getHandler() {
        if (s_handler == null)
            s_handler = new LogHandlerImpl();
        return s_handler;
    }
}
