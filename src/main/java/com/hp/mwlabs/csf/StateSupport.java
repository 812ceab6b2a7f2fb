package com.hp.mwlabs.csf;

import com.hp.mw.csf.State;
import com.hp.mw.csf.StateBroadcaster;
import com.hp.mw.csf.StateEvent;
import com.hp.mw.csf.StateProvider;
import com.hp.mw.csf.States;

/**
 * Provides the basic state support for state or introspectable objects. Can
 * serve as aggregation for a class that implements the <code>State</code>
 * interface or as base class.
 */

public class StateSupport extends StateBroadcasterSupport implements StateProvider, StateBroadcaster
{
	private State  m_state ;
	private Object m_source ;
	
	/**
	 * Creates a state support initialized to STATE_VOID and source of "?".
	 */
	
	public StateSupport()
	{
		setStateProvider(this) ;
		
		// "?" stays the event source until setSource is called.
		m_source = "?" ;
		m_state  = States.STATE_VOID ;
	}

	/**
	 * Creates a state support initialized to a specified state with source "?".
	 */

	public StateSupport(State state)
	{
		m_source = "?" ;
		m_state  = state ;
	}

	/**
	 * Creates a state support initialized to a specified state.
	 */

	public StateSupport(State state, Object source)
	{
		m_source = source ;
		m_state  = state ;
	}

	/**
	 * Sets the source of state change events.
	 */
	
	public void setSource(Object source)
	{
		m_source = source ;
	}
	
	/**
	 * Returns the current state, ie. that last set by calling setState,
	 * or the state it was initialized to.
	 */

	public State getState()
	{
		return m_state ;
	}

	/**
	 * Set the current state, and dispatch a state event with the specified
	 * source.
	 */
	
	public State setState(State state)
	{
		// The event captures the old state before m_state is overwritten. An event fires even when
		// the new state equals the current one.
		StateEvent event = new StateEvent(m_source, m_state, state) ;
		m_state = state ;
		fireStateEvent(event) ;
		
		return event.getOldState() ;
	}
	
	/* ---------------------- *
	 * Convenience predicates *
	 * ---------------------- */

	/**
	 * Returns true if the current state is STATE_VOID.
	 */

	public boolean isVoid()
	{
		return States.STATE_VOID.equals(getState()) ;
	}
	
	/**
	 * Returns true if the current state is STATE_CREATING.
	 */

	public boolean isCreating()
	{
		return States.STATE_CREATING.equals(getState()) ;
	}
	
	/**
	 * Returns true if the current state is STATE_CREATED.
	 */
	
	public boolean isCreated()
	{
		return States.STATE_CREATED.equals(getState()) ;
	}

	/**
	 * Returns true if the current state is STATE_INITIALIZING.
	 */
	
	public boolean isInitializing()
	{
		return States.STATE_INITIALIZING.equals(getState()) ;
	}

	/**
	 * Returns true if the current state is STATE_READY.
	 */
	
	public boolean isReady()
	{
		return States.STATE_READY.equals(getState()) ;
	}

	/**
	 * Returns true if the current state is STATE_STARTING.
	 */
	
	public boolean isStarting()
	{
		return States.STATE_STARTING.equals(getState()) ;
	}

	/**
	 * Returns true if the current state is STATE_RUNNING.
	 */

	public boolean isRunning()
	{
		return States.STATE_RUNNING.equals(getState()) ;
	}
	
	/**
	 * Returns true if the current state is STATE_STOPPING.
	 */
	
	public boolean isStopping()
	{
		return States.STATE_STOPPING.equals(getState()) ;
	}

	/**
	 * Returns true if the current state is STATE_DESTROYING.
	 */
	
	public boolean isDestroying()
	{
		return States.STATE_DESTROYING.equals(getState()) ;
	}

	/**
	 * Returns true if the current state is STATE_DESTROYED.
	 */
	
	public boolean isDestroyed()
	{
		return States.STATE_DESTROYED.equals(getState()) ;
	}

	/**
	 * Returns true if the current state is STATE_FAILED.
	 */
	
	public boolean isFailed()
	{
		return States.STATE_FAILED.equals(getState()) ;
	}
	
	/**
	 * Returns true if the current state is equal to each of the non-null specified args.
	 */
	
	public boolean isInState(State state, State state2, State state3)
	{
		boolean result = true ;
		State   current = this.getState() ;
		
		// A null argument matches anything, so isInState(null, null, null) is true. Two different
		// non-null states can never both match: isInState(RUNNING, READY, null) is always false,
		// while isInState(RUNNING, null, RUNNING) is true while running.
		result = result & (state == null || state.equals(current)) ;
		result = result & (state2 == null || state2.equals(current)) ;
		result = result & (state3 == null || state3.equals(current)) ;
		
		return result ;
	}

	/**
	 * Returns true if the current state is equal to each of the non-null specified args.
	 */

	public boolean isInState(State state, State state2)
	{
		return isInState(state, state2, null) ;
	}
	
	/**
	 * Returns true if the current state is equal to the specified arg, or if it is null.
	 */

	public boolean isInState(State state)
	{
		return isInState(state, null, null) ;
	}
}
