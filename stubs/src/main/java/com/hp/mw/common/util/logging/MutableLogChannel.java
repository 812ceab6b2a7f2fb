/*
 * Stand-in for the absent maker's library interface MutableLogChannel, written from its callers in
 * this project: a channel whose level and writers can be changed.
 */
package com.hp.mw.common.util.logging;

import java.util.Enumeration;

public interface MutableLogChannel extends LogChannel {

    void setLevel(LogLevel level);

    boolean hasWriter(String writerName);

    /** Attaches a writer registered in the handler; an unknown name throws. */
    void addWriter(String writerName) throws LogException;

    void removeWriter(String writerName) throws LogException;

    /** A snapshot of the attached LogWriters. */
    Enumeration writers();
}
