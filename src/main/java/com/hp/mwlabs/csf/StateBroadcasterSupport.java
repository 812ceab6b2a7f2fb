package com.hp.mwlabs.csf;

import com.hp.mw.csf.State;
import com.hp.mw.csf.StateBroadcaster;
import com.hp.mw.csf.StateEvent;
import com.hp.mw.csf.StateListener;
import com.hp.mw.csf.StateProvider;
import com.hp.mw.csf.States;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the basic event broadcast support for state or introspectable objects. Can
 * serve as aggregation for a class that implements the <code>StateBroadcaster</code>
 * interface or as base class.
 */

public class StateBroadcasterSupport implements StateBroadcaster
{
	/**
	 * The listener list also serves as the lock for m_provider, so every read or write of either
	 * goes through synchronized (m_listeners).
	 */
	private List          m_listeners = new ArrayList() ;
	private StateProvider m_provider ;
	
	/**
	 * Creates a state event listeners aggregated support.
	 */
	
	public StateBroadcasterSupport()
	{
	}
	
	/**
	 * Specifies the state provider. Usually, the state provider also provides the  
	 * state event broadcast support, but this is not a requirement.
	 */
	
	public void setStateProvider(StateProvider provider)
	{
		synchronized (m_listeners)
		{
			m_provider = provider ;
		}
	}
	
	/**
	 * Adds a state event listener.
	 * 
	 * @param  listener Listener.
	 */

	public void addStateListener(StateListener listener)
	{
		synchronized (m_listeners)
		{
			// Duplicates are kept and receive each event once per registration. remove drops only
			// the first matching entry.
			m_listeners.add(listener) ;
		}
	}

	/**
	 * Removes a state event listener.
	 * 
	 * @param  listener Listener.
	 */

	public void removeStateListener(StateListener listener)
	{
		synchronized (m_listeners)
		{
			m_listeners.remove(listener) ;
		}
	}
	
	/**
	 * Removes all state event listeners.
	 */

	public void removeStateListeners()
	{
		synchronized (m_listeners)
		{
			m_listeners.clear() ;
		}
	}

	/**
	 * Fires a stateChanged event.
	 */

	public void fireStateEvent(StateEvent event)
	{
		// Listeners run while the lock is held. Listeners must not add or remove listeners on this
		// object from inside stateChanged: the lock is reentrant, so the indexed loop would skip
		// or repeat entries.
		synchronized (m_listeners)
		{
			for ( int i = 0 ; i < m_listeners.size() ; i++ )
			{
				event.dispatch((StateListener)m_listeners.get(i)) ;
			}
		}
	}

	/**
	 * Returns the effective state, ie. the state provided by the state provider
	 * set using setStateProvider, or STATE_VOID if there is no state provider.
	 */

	public State getState()
	{
		State current = States.STATE_VOID ;
		
		synchronized (m_listeners)
		{
			if ( m_provider != null )
			{
				current = m_provider.getState() ;
			}
		}
		
		return current ;
	}
	
}
