package com.hp.mw.csf;

import com.hp.mw.common.util.state.StateBroadcasterSupport;

/**
 * <p>State support (default implementation helper).</p>
 */
public class StateSupport
    extends StateBroadcasterSupport
    implements StateProvider , com.hp.mw.common.util.state.StateBroadcaster
{
    private State m_state; // The service's current state
    /**
     * The object reported as the source of fired events; it is this helper unless given to the
     * constructor.
     */
    private Object m_source;

 /**
  * <p>
  * Creates a new instance of StateSupport.
  * </p>
  */
  public StateSupport() {
        super();

        m_source = this;
        // A new helper starts in STATE_VOID (code 0).
        m_state = States.STATE_VOID;
  }

 /**
  * <p>
  * Creates a new instance of StateSupport.
  * </p>
  */
 public StateSupport(State state) {
        super();

        m_source = this;
        m_state = state;
  }

 /**
  * <p>
  * Creates a new instance of StateSupport.
  * </p>
  */
 public StateSupport(State state, Object source) {
        super();

        m_source = source;
        m_state = state;
  }

    /**
     * <p>
     * Returns the service's current state.
     * </p>
     *
     * @return <code>State</code>
     */
    public State getServiceState() {
        return m_state;
    }

    // StateBroadcaster implementation
    // ********************************************************************************************

    /**
     * <p>
     * Returns the service's current state.
     * </p>
     *
     * @return <code>State</code>
     */
    public State getState() {
        return m_state;
    }

    /**
     * Changes the provider's state.
     *
     * @param newState The new state.
     * @return The old state.
     */
    public State setState(State newState) {
        State oldState;

        // Change state
        oldState = m_state;
        // The new state is stored before the event fires, so listeners calling getState see the
        // new value; an event fires even when the state does not change.
        m_state = newState;

        // Fire state event
        fireStateEvent(new com.hp.mw.common.util.state.StateEvent(m_source, oldState, newState));

        // Return old state
        return oldState;
    }

    // Utility methods
    // ********************************************************************************************

    /**
     * Check if the service's current state is STATE_CREATED.
     */
    public boolean isNew() {
        // The helpers compare by code, so any State with the matching code counts.
        return States.STATE_CREATED.equals(getState());
    }

    /**
     * Check if the service's current state is STATE_INITIALIZING.
     */
    public boolean isInitializing() {
        return States.STATE_INITIALIZING.equals(getState());
    }

    /**
     * Check if the service's current state is STATE_READY.
     */
    public boolean isReady() {
        return States.STATE_READY.equals(getState());
    }

    /**
     * Check if the service's current state is STATE_STARTING.
     */
    public boolean isStarting() {
        return States.STATE_STARTING.equals(getState());
    }

    /**
     * Check if the service's current state is STATE_RUNNING.
     */
    public boolean isRunning() {
        return States.STATE_RUNNING.equals(getState());
    }

    /**
     * Check if the service's current state is STATE_STOPPING.
     */
    public boolean isStopping() {
        return States.STATE_STOPPING.equals(getState());
    }

    /**
     * Check if the service's current state is STATE_DESTROYING.
     */
    public boolean isDestroying() {
        return States.STATE_DESTROYING.equals(getState());
    }

    /**
     * Check if the service's current state is STATE_DESTROYED.
     */
    public boolean isDestroyed() {
        return States.STATE_DESTROYED.equals(getState());
    }
}
