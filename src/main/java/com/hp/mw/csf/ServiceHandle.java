package com.hp.mw.csf;

/**
 * The service handle specified for accessing some informational status of one service.
 *
 */
public interface ServiceHandle extends StateProvider, StateBroadcaster {

    //-----------------------------------------------------
    // Service Handle Operations
    //-----------------------------------------------------

	/** Return the name of service.*/
	String getName();

	/** Return the full name of this service.*/
	String getFullName();
}
