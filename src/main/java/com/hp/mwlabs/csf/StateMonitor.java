package com.hp.mwlabs.csf;

import com.hp.mw.csf.State;
import com.hp.mw.csf.StateBroadcaster;
import com.hp.mw.csf.StateEvent;
import com.hp.mw.csf.StateListener;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Monitors a service state broadcaster until a specified timeout has elapsed 
 * or when the service changes state.
 */

public class StateMonitor implements StateListener
{
	private final Semaphore m_changes = new Semaphore(0) ;
	
	public StateMonitor()
	{
	}
	
   	public void stateChanged(StateEvent event)
   	{
   		m_changes.release() ;
   	}
	
	public static State waitForChange(StateBroadcaster broadcaster, State currentState, long timeout)
	{
		StateMonitor monitor = new StateMonitor() ;
		State      returnState = currentState ;
		
		// No lock is held while calling the broadcaster, which may hold its own while it calls
		// stateChanged. A change fired between reading the state and waiting leaves a permit, so
		// it is not lost.
		{
			long endTime = System.currentTimeMillis() + timeout ;
			
			broadcaster.addStateListener(monitor) ;
			
			try
			{
				State newState = returnState = broadcaster.getState() ;

				// A negative timeout waits indefinitely, zero does not wait at all
				while ( newState.equals(currentState) && timeout != 0 )
				{
					if ( timeout < 0 )
					{
						try
						{
							monitor.m_changes.acquire() ;
						}
						catch (InterruptedException e)
						{
							// An interrupt ends the wait and returns the state read last.
							break ;
						}
					}
					else
					{
						// The deadline is fixed on entry, so an unrelated wakeup only shortens
						// what is left. For example, timeout 1000 with a wakeup after 300 ms waits
						// at most 700 more.
						long remaining = endTime - System.currentTimeMillis() ;
						if ( remaining <= 0 ) break ;

						try
						{
							monitor.m_changes.tryAcquire(remaining, TimeUnit.MILLISECONDS) ;
						}
						catch (InterruptedException e)
						{
							break ;
						}
					}
					
					newState = returnState = broadcaster.getState() ;
				}
			}
			finally
			{
				broadcaster.removeStateListener(monitor) ;
			}
		}
		
		// Equals currentState when the timeout runs out with no change, or when timeout is zero
		// and the state has not moved.
		return returnState ;
	}
	
}
