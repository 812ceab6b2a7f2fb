package com.hp.mw.csf;

/**
 * Defines the destroy method implemented by Destroyable objects.
 */
public interface Destroyable
{
    /**
     * Destroys the service, which implements this Destroyable.
     *
     * @exception ServiceException when a problem occurs during this service destruction
     */
    public void destroyService()
        throws ServiceException;
}
