/*
 * Stand-in for the absent maker's library class StateEvent, written from its callers in this
 * project: tells that a source went from one state to another.
 */
package com.hp.mw.common.util.state;

import java.util.EventObject;

/** A change of state of its source. */
public class StateEvent extends EventObject {

    public StateEvent(Object source, Object oldState, Object newState) {
        super(source);
    }
}
