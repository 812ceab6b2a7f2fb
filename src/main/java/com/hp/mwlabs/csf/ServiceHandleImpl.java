/*
 * Gives callers a service's name, full name and state and lets them add or remove state listeners,
 * forwarding each call unchanged to the ServiceManager supplied at construction.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.ServiceHandle;
import com.hp.mw.csf.State;
import com.hp.mw.csf.StateListener;

public class ServiceHandleImpl implements ServiceHandle {

    private ServiceManager m_serviceManager;

    /**
     * No null check here: a null manager surfaces as a NullPointerException on the first forwarded
     * call.
     */
    public ServiceHandleImpl(ServiceManager serviceManager) {
        m_serviceManager = serviceManager;
    }

    public String getName() {
        return m_serviceManager.getName();
    }
    
    public String getFullName() {
        return m_serviceManager.getFullName();
    }
    
    public State getState() {
        return m_serviceManager.getState();
    }
    
    public void addStateListener(StateListener listener) {
        m_serviceManager.addStateListener(listener);
    }
    
    public void removeStateListener(StateListener listener) {
        m_serviceManager.removeStateListener(listener);

    }
}
