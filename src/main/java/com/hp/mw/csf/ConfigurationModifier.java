package com.hp.mw.csf;

/**
 * A ConfigurationModifier implementation provides the public API for
 * modifying a Configuration instance in a synchronized manner from the
 * modifyConfiguration(..) method located in both the ServiceContext 
 * and the ConfigurationManager interfaces.
 * 
 */
public interface ConfigurationModifier
{
    /**
     * Modifies the passed-in Configuration.
     *
     * @param configuration the Configuration to modify
     *
     * @return true when successful, false otherwise.
     */
    public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException;
}
