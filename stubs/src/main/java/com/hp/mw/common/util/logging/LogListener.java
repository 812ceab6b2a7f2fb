/*
 * Stand-in for the absent maker's library interface LogListener, written from its callers in this
 * project: told of changes of a log handler's writers and channels.
 */
package com.hp.mw.common.util.logging;

import java.util.EventListener;

public interface LogListener extends EventListener {

    void writerRegistered(LogEvent event);

    void writerUnregistered(LogEvent event);

    void writerAdded(LogEvent event);

    void writerRemoved(LogEvent event);

    void channelCreated(LogEvent event);
}
