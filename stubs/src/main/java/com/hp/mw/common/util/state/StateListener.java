/*
 * Stand-in for the absent maker's library interface StateListener: receives StateEvents.
 */
package com.hp.mw.common.util.state;

import java.util.EventListener;

/** Told of each state change of a broadcaster it was added to. */
public interface StateListener extends EventListener {

    void stateChanged(StateEvent event);
}
