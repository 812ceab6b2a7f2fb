/*
 * Defines the callback a listener implements to be told of a state change.
 */
package com.hp.mw.csf;

import java.util.EventListener;

/**
 * A state listener.
 */
public interface StateListener
    extends EventListener
{
    /**
     * StateEvent.dispatch calls this with the event holding the old and new states.
     */
    public void stateChanged(StateEvent event);
}
