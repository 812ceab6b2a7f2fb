/*
 * Stand-in for the absent maker's library interface StateBroadcaster, written from its callers in
 * this project: something whose state changes listeners can follow.
 */
package com.hp.mw.common.util.state;

/** Sends a {@link StateEvent} to its listeners at each change of state. */
public interface StateBroadcaster {

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);
}
