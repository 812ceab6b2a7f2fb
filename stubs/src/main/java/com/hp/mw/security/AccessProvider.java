/*
 * Stand-in for the absent maker's library interface AccessProvider, written from its callers in
 * this project: a service that supplies JAAS login modules and decides on roles.
 */
package com.hp.mw.security;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;

/** A security service: JAAS configuration for applications and role checks for subjects. */
public interface AccessProvider {

    /** Returns the login modules of the JAAS application, or null when it is unknown. */
    AppConfigurationEntry[] getAppConfigurationEntry(String applicationName);

    /** Reloads the provider's configuration. */
    void refresh();

    /**
     * Tells whether the subject holds the roles. The agent passes null for the two objects and
     * true for the flag.
     */
    boolean isAccessAllowed(String[] roles, Object target, Object action, Subject subject, boolean flag);
}
