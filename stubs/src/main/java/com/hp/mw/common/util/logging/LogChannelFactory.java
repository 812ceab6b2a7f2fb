/*
 * Stand-in for the absent maker's library class LogChannelFactory, written from its callers in this
 * project: gives out the channel of the calling thread's context.
 */
package com.hp.mw.common.util.logging;

import com.hp.mw.common.lang.ThreadContextManager;

/**
 * The handler is the thread-context property com.hp.mw.common.util.logging.handler, else the
 * JVM-wide one of {@link LogHandlerFactory}. The channel is fixed when it is got.
 */
public class LogChannelFactory {

    public static LogChannel getChannel() {
        return getChannel((String) ThreadContextManager.getContextProperty("com.hp.mw.common.util.logging.channel.name", ""));
    }

    public static LogChannel getChannel(String name) {
        LogHandler handler = (LogHandler) ThreadContextManager.getContextProperty("com.hp.mw.common.util.logging.handler", null);
        return (handler != null ? handler : LogHandlerFactory.getHandler()).getChannel(name);
    }
}
