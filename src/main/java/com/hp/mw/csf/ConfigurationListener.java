/*
 * Callback for a modified Configuration, which receives back the clientData given at registration.
 */
package com.hp.mw.csf;

public interface ConfigurationListener
{
    public void configurationModified(Configuration configuration,
                                      Object   clientData);
}
