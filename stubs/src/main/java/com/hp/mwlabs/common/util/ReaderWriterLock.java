/*
 * Stand-in for the absent maker's library class ReaderWriterLock, written from its callers in this
 * project: a reader/writer lock, re-entrant per thread, where each release() frees the latest hold.
 */
package com.hp.mwlabs.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Many readers or one writer. A thread that holds the lock may take it again in either mode, and
 * a thread whose only company is itself may take the write lock over its own read holds.
 */
public class ReaderWriterLock {

    /** Holds per thread, in the order taken: true for a write hold, false for a read hold. */
    private final Map<Thread, List<Boolean>> m_holds = new HashMap<>();

    public ReaderWriterLock() {
    }

    public synchronized void acquireRead() {
        acquire(false);
    }

    public synchronized void acquireWrite() {
        acquire(true);
    }

    /**
     * Turns the latest hold into a write hold. The read hold is given up while waiting, so two
     * readers upgrading at once do not wait for each other.
     */
    public synchronized void upgrade() {
        release();
        acquire(true);
    }

    /** Turns the latest hold into a read hold. */
    public synchronized void downgrade() {
        List<Boolean> holds = held();
        holds.set(holds.size() - 1, Boolean.FALSE);
        notifyAll();
    }

    /** Frees the latest hold of the calling thread. */
    public synchronized void release() {
        List<Boolean> holds = held();
        holds.remove(holds.size() - 1);
        if (holds.isEmpty()) {
            m_holds.remove(Thread.currentThread());
        }
        notifyAll();
    }

    private List<Boolean> held() {
        List<Boolean> holds = m_holds.get(Thread.currentThread());
        if (holds == null) {
            throw new ReaderWriterLockUnheldException();
        }
        return holds;
    }

    private void acquire(boolean write) {
        Thread self = Thread.currentThread();
        boolean interrupted = false;
        while (isBlocked(self, write)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            self.interrupt();
        }
        m_holds.computeIfAbsent(self, t -> new ArrayList<>()).add(Boolean.valueOf(write));
    }

    /** A writer waits for every other holder, a reader only for another writer. */
    private boolean isBlocked(Thread self, boolean write) {
        for (Map.Entry<Thread, List<Boolean>> entry : m_holds.entrySet()) {
            if (entry.getKey() != self && (write || entry.getValue().contains(Boolean.TRUE))) {
                return true;
            }
        }
        return false;
    }
}
