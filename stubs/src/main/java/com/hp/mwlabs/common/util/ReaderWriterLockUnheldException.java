/*
 * Stand-in for the absent maker's library class ReaderWriterLockUnheldException, written from its
 * callers in this project: thrown by ReaderWriterLock.release() when the calling thread holds nothing.
 */
package com.hp.mwlabs.common.util;

public class ReaderWriterLockUnheldException extends RuntimeException {

    public ReaderWriterLockUnheldException() {
        super("lock not held by " + Thread.currentThread().getName());
    }
}
