/*
 * Stand-in for the absent maker's library class StateBroadcasterSupport, written from its callers in
 * this project: the base of com.hp.mw.csf.StateSupport, which only fires events through it.
 */
package com.hp.mw.common.util.state;

/** Fires state events; the project registers no listener of this type, so none is told. */
public class StateBroadcasterSupport implements StateBroadcaster {

    public void fireStateEvent(StateEvent event) {
    }
}
