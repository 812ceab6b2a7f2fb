/*
 * Stand-in for the absent maker's library interface ExecutionContext, written from its callers in
 * this project: the context an Executable is run in (the project reads nothing from it).
 */
package com.hp.mw.common.util;

/** Marks the executor that runs an Executable; handed to each run. */
public interface ExecutionContext {
}
