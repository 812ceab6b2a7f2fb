package com.hp.mw.csf;

/**
 * Defines the init lifecycle method of a Component instance.
 */
public interface Initializable
{
    /**
     * Initializes the Component.
     *
     * @exception ServiceException when a problem occurs during this Component initialization.
     */
    public void initializeService()
        throws ServiceException;
}
