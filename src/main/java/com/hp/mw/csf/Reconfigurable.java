package com.hp.mw.csf;

/**
 * Defines the reconfiguration lifecycle method of a service.
 */
public interface Reconfigurable
{
    /**
     * Reconfigures the service, which implements this Reconfigurable.
     *
     * @exception ServiceException when a problem occurs during this service reconfiguration
     */
    public void reconfigureService()
        throws ServiceException;
}
