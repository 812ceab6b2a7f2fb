/*
 * Manages configurations by URL. Listeners subscribe to a URL with client data and a check
 * frequency. Configurations can be cloned from a URL or from an existing instance, and changed
 * through a ConfigurationModifier callback.
 */
package com.hp.mw.csf;

import java.net.URL;

public interface ConfigurationManager
{
    /**
     * Registers interest in the configuration at url, checked every frequency seconds;
     * clientData is handed back on each callback.
     */
    public void addConfigurationListener(ConfigurationListener configurationListener,
                                         URL                   url,
                                         Object                clientData,
                                         int                   frequency);

    /**
     * Takes the listener, url and clientData from the add call, but no frequency.
     */
    public void removeConfigurationListener(ConfigurationListener configurationListener,
                                            URL                   url,
                                            Object                clientData);

    /**
     * Only the URL form declares ConfigurationException; the overload taking a Configuration
     * declares none.
     */
    public Configuration cloneConfiguration(URL url)
        throws ConfigurationException;
    
    public Configuration cloneConfiguration(Configuration configuration);
    
    /**
     * The modifier receives a Configuration in its own modifyConfiguration callback and reports
     * success as a boolean.
     */
    public Configuration modifyConfiguration(URL                   url,
                                             ConfigurationModifier modifier);
}
