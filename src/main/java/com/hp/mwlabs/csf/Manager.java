package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ServiceException;

/**
 * Implemented by managers driven through a ManagerAnchor, which initializes, reconfigures and
 * destroys them.
 */
public
interface Manager {

    // Public Methods ----------------------------------------------------------

    /**
     * Initializes the manager.
     */
    public void initializeManager(
        ManagerAnchor anchor,
        Configuration config
    ) throws ServiceException;

    /**
     * Re-configures the manager.
     */
    public void reconfigureManager(
        Configuration config
    ) throws ServiceException;

    /**
     * Destroys the manager.
     */
    public void destroyManager()
        throws ServiceException;

    /**
     * Get the public manager object
     */
    public Object getPublicManager();

}
