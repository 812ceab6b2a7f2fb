/*
 * Implements the manager context by forwarding every call to the kernel given at construction;
 * nothing is cached, so each call asks the kernel again.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.MutableLogHandler;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.ConfigurationManager;

import javax.management.MBeanServer;
import javax.naming.event.EventDirContext;

public
class ManagerContextImpl implements ManagerContext {

    // Private Members ---------------------------------------------------------

    private KernelImpl m_kernel;

    // Constructors ------------------------------------------------------------

    public ManagerContextImpl(KernelImpl kernel) {
        m_kernel = kernel;
    }

    // ManagerContext Implementation -------------------------------------------

    public String getEmbeddorName() {
        // Goes through the kernel's embeddor, so the kernel must have one when this is called.
        return m_kernel.getEmbeddor().getName();
    }

    public String getKernelName() {
        return m_kernel.getName();
    }

    public MutableLogHandler getLogHandler() {
        return m_kernel.getLogHandler();
    }

    public MBeanServer getAgent() {
        return m_kernel.getAgent();
    }

    public EventDirContext getServiceRegistry() {
        return m_kernel.getServiceRegistry();
    }

    public EventDirContext getManagerRegistry() {
        return m_kernel.getManagerRegistry();
    }

    public ConfigurationManager getConfigurationManager() {
        return m_kernel.getConfigurationManager();
    }

    public AccessManager getAccessManager() {
        return m_kernel.getAccessManager();
    }

}
