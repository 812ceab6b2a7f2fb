package com.hp.mw.csf;

/**
 * Interface to control a service's state.
 */
public interface Startable {
    /**
     * Start the service's operation.
     * @exception ServiceException A fatal error has occured during startup.
     */
    public void startService() throws ServiceException;
}
