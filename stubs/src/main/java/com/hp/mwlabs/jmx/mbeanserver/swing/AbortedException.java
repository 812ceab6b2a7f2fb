/*
 * Stand-in for the absent maker's library class AbortedException, written from its callers in this
 * project: the user cancelled a call, e.g. at the login dialog of SwingConnector.
 */
package com.hp.mwlabs.jmx.mbeanserver.swing;

public class AbortedException extends RuntimeException {

    public AbortedException() {
        super("Aborted by the user");
    }
}
