package com.hp.mwlabs.csf;

import com.hp.mw.csf.State;
import com.hp.mw.csf.StateBroadcaster;
import com.hp.mw.csf.StateEvent;
import com.hp.mw.csf.StateListener;

/**
 * Monitors a service state broadcaster until a specified timeout has elapsed 
 * or when the service changes state.
 */

public class StateMonitor implements StateListener
{
	public StateMonitor()
	{
	}
	
   	public synchronized void stateChanged(StateEvent event)
   	{
   		notify() ;
   	}
	
	public static State waitForChange(StateBroadcaster broadcaster, State currentState, long timeout)
	{
		StateMonitor monitor = new StateMonitor() ;
		State      returnState = currentState ;
		
		// The monitor's lock is held from before the listener is registered until wait() releases
		// it. Because stateChanged needs the same lock, a change fired between reading the state
		// and waiting blocks until the wait starts, so its notify is not lost.
		synchronized (monitor)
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
							monitor.wait() ;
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
							monitor.wait(remaining) ;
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
