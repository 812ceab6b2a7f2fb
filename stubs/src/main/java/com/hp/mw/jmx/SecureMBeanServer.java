/*
 * Stand-in for the absent maker's library interface SecureMBeanServer, written from its callers in
 * this project: an MBeanServer that a client logs in to.
 */
package com.hp.mw.jmx;

import com.hp.mw.security.collectors.Collector;

import javax.management.MBeanServer;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/** An MBeanServer whose calls may need a logged-in caller. */
public interface SecureMBeanServer extends MBeanServer {

    /** Returns the collectors a caller must fill in to log in. */
    Collector[] prompt() throws LoginException;

    /** Logs in with the filled-in collectors and returns the caller's subject. */
    Subject login(Collector[] collectors) throws LoginException;

    /** Logs the calling subject out. */
    void logout() throws LoginException;
}
