package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;

/**
 * Configuration view of the AccessManager section, which holds only the default access provider
 * name.
 */
class AccessManagerConfig extends ConfigurationSupport {

    /** Constructor. */
    public AccessManagerConfig(ConfigurationManager cm, Configuration config) throws ConfigurationException {
        super(cm, config, "AccessManager");
    }

    /**
     * Return the default access provider's service name.
     * @return String
     */
    public String getDefaultAccessProvider() {
        return getAttribute("/AccessManager/default-access-provider", "name", null);
    }

    public void setDefaultAccessProvider(String defaultAccessProvider) throws ConfigurationException {
        String s = defaultAccessProvider;

        // An empty name is stored as null, so getDefaultAccessProvider returns null for it.
        if (isEmpty(defaultAccessProvider))
            s = null;
        try {
            lockForWrite();
            setAttribute("/AccessManager/default-access-provider", "name", s);
            try {
                // A failed persist is reported to the caller; the value set in memory is kept and
                // the lock is still released.
                persist();
            } catch (ConfigurationException e) {
                throw e;
            }
        } finally {
            unlock();
        }
    }

    /** Test whether the configuration has changed. */
    public boolean hasChanged() {
        return defaultAccessProviderHasChanged();
    }

    /** Check if the default access provider has changed. */
    public boolean defaultAccessProviderHasChanged() {
        boolean result;

        result = false;
        try {
            lockForRead();
            // Null is the default compared against when the attribute is missing.
            result = result | hasChanged("/AccessManager/default-access-provider", "name", null);
            return result;
        } finally {
            unlock();
        }
    }
}
