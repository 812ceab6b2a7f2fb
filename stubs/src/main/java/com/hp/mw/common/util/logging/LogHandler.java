/*
 * Stand-in for the absent maker's library interface LogHandler, written from its callers in this
 * project: gives out log channels by name.
 */
package com.hp.mw.common.util.logging;

public interface LogHandler {

    /** The channel named by the thread-context property com.hp.mw.common.util.logging.channel.name, else the root "". */
    LogChannel getChannel();

    /** The channel of that name, created at the default level on first use. */
    LogChannel getChannel(String name);
}
