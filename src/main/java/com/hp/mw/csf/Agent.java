/*
 * Extends the JMX MBeanServer with one bulk unregistration method.
 */
package com.hp.mw.csf;

import javax.management.MBeanServer;

public interface Agent extends MBeanServer
{
    public void unregisterMBeans();
}
