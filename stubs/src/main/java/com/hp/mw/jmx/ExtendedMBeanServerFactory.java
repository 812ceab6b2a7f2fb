/*
 * Stand-in for the absent maker's library class ExtendedMBeanServerFactory, written from its
 * callers in this project: names the MBean that announces registrations.
 */
package com.hp.mw.jmx;

import javax.management.MBeanServerDelegate;
import javax.management.ObjectName;

/** Static access to the names every MBeanServer of this project shares. */
public class ExtendedMBeanServerFactory {

    private ExtendedMBeanServerFactory() {
    }

    /** Returns the name of the MBeanServer's delegate, the source of MBeanServerNotifications. */
    public static ObjectName getMBeanServerName() {
        return MBeanServerDelegate.DELEGATE_NAME;
    }
}
