package com.hp.mw.csf;

/**
 * Interface to control a service's state.
 */
public interface Stoppable {
    /**
     * Stops the service's operation.
     * @exception ServiceException A fatal error has occured during stop processing.
     */
    public void stopService() throws ServiceException;
}
