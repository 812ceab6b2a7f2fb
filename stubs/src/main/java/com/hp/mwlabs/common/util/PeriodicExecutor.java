/*
 * Stand-in for the absent maker's library class PeriodicExecutor, written from its callers in
 * this project: runs an Executable on its own thread once per period until stopped.
 */
package com.hp.mwlabs.common.util;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;

/**
 * Runs the executable every period (in milliseconds), the first run one period after start. A
 * period of 0 or less runs nothing until a positive one is set; a new period counts from the last
 * run. The thread settings apply from the next start; stop and start may be repeated.
 */
public class PeriodicExecutor implements ExecutionContext {

    private Executable m_executable;
    private boolean m_daemon;
    private String m_threadName = "PeriodicExecutor";
    private int m_priority = Thread.NORM_PRIORITY;
    private long m_frequency;
    private Thread m_thread;

    public PeriodicExecutor() {
    }

    public synchronized void setExecutable(Executable executable) {
        m_executable = executable;
    }

    public synchronized void setIsThreadDaemon(boolean daemon) {
        m_daemon = daemon;
    }

    public synchronized void setThreadName(String name) {
        m_threadName = name;
    }

    public synchronized void setThreadPriority(int priority) {
        m_priority = priority;
    }

    public synchronized void setExecuteFrequency(long millis) {
        m_frequency = millis;
        notifyAll();
    }

    /** Starts the thread unless it runs already. */
    public synchronized void start() {
        if (m_thread != null)
            return;
        m_thread = new Thread(this::run, m_threadName);
        m_thread.setDaemon(m_daemon);
        m_thread.setPriority(m_priority);
        m_thread.start();
    }

    /** Ends the thread after its current run, without waiting for it. */
    public synchronized void stop() {
        m_thread = null;
        notifyAll();
    }

    private void run() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        try {
            while (true) {
                Executable executable;
                synchronized (this) {
                    while (true) {
                        if (m_thread != self)
                            return;
                        if (m_frequency <= 0) {
                            wait();
                            continue;
                        }
                        long delay = last + m_frequency - System.currentTimeMillis();
                        if (delay <= 0)
                            break;
                        wait(delay);
                    }
                    executable = m_executable;
                }
                last = System.currentTimeMillis();
                if (executable != null)
                    executable.execute(this);
            }
        } catch (InterruptedException e) {
            // ends the thread
        } finally {
            synchronized (this) {
                if (m_thread == self)
                    m_thread = null;
            }
        }
    }
}
