/*
 * Drives StateMonitor.waitForChange into the moment its timeout runs out while another thread's
 * setState is still notifying listeners. The steps are ordered by watching thread states, and the
 * test expects both threads to finish and the waiter to report the new state.
 */
package com.hp.mwlabs.csf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hp.mw.csf.State;
import com.hp.mw.csf.States;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class StateMonitorTest {

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Polls every 50 ms, about five seconds at most, until the thread reaches the state; it
     * returns without failing if it never does.
     */
    private static void awaitState(Thread thread, Thread.State state) throws InterruptedException {
        for (int tries = 0; tries < 100 && thread.getState() != state; tries++)
            Thread.sleep(50);
    }

    /** The wait times out while the state is being changed: the waiter and the changing thread both finish. */
    @Test
    void aWaitEndingWhileTheStateChangesReturnsTheNewState() throws Exception {
        StateSupport broadcaster = new StateSupport();
        broadcaster.setState(States.STATE_READY);
        AtomicReference<State> seen = new AtomicReference<>();
        Thread waiter = new Thread(() -> seen.set(StateMonitor.waitForChange(broadcaster, States.STATE_READY, 500)));
        waiter.setDaemon(true);
        // a listener registered first lets the event reach the monitor only once the waiter is held up
        broadcaster.addStateListener(event -> {
            try {
                // Holding this listener keeps the changer inside setState until the waiter, woken
                // by its timeout, is blocked on a monitor lock.
                awaitState(waiter, Thread.State.BLOCKED);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        waiter.start();
        // TIMED_WAITING means the waiter is inside its 500 ms wait before the changer starts.
        awaitState(waiter, Thread.State.TIMED_WAITING);
        Thread changer = daemon(() -> broadcaster.setState(States.STATE_RUNNING));
        waiter.join(5000);
        changer.join(5000);
        assertFalse(waiter.isAlive() || changer.isAlive(), "deadlocked");
        assertEquals(States.STATE_RUNNING, seen.get());
    }
}
