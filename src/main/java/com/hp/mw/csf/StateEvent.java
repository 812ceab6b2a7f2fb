package com.hp.mw.csf;

import java.util.EventObject;

/**
 * A state listener event.
 */
public class StateEvent
    extends EventObject
{
    /**
     * Either state may be null; the constructor stores whatever it is given.
     */
    protected State m_oldState = null; // Previous state
    protected State m_newState = null; // Current state

    /** Creates a new instance of StateEvent */
    public StateEvent(Object source, State oldState, State newState) {
        super(source);
        m_oldState = oldState;
        m_newState = newState;
    }

    /**
     * Returns the old state.
     */
    public State getOldState() {
	return m_oldState;
    }

    /**
     * Returns the new state.
     */
    public State getNewState() {
	return m_newState;
    }

    /**
     * Dispatch this event to a state listener.
     * @param listener The listener.
     */
    public void dispatch(StateListener listener) {
	listener.stateChanged(this);
    }

    /**
     * Returns a String representation of this event.
     * This method is intended to be used only for debugging purposes, and the
     * content and format of the returned string may vary between
     * implementations. The returned string may be empty but may not be
     * <code>null</code>.
     * @return a String representation of this event.
     */
    public String toString() {
	// Null states are printed as "null" by StringBuffer.append.
	StringBuffer sb;

	sb = new StringBuffer();
	sb.append(getClass().getName());
	sb.append("[");
	sb.append("source="); sb.append(getSource());
	sb.append(", oldState="); sb.append(m_oldState);
	sb.append(", newState="); sb.append(m_newState);
	sb.append("]");
	return sb.toString();
    }
}
