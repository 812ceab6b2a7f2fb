/*
 * Stand-in for the absent maker's library interface Executable, written from its callers in this
 * project: a task that an executor runs, told of the context it runs in.
 */
package com.hp.mw.common.util;

/** A task run by an executor. */
public interface Executable {

    void execute(ExecutionContext context);
}
