/*
 * Extends SafeServiceKernel with the manager-side accessors, and each one forwards to the wrapped
 * KernelImpl. The name accessors come from the superclass, which is given the same kernel.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogHandler;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ServiceKernel;

import java.net.URL;

import javax.management.MBeanServer;
import javax.naming.event.EventDirContext;

/**
* Wrap a kernel implementation to ensure that callbacks occur on the right context
*/

public class SafeManagerKernel extends SafeServiceKernel implements ServiceManagerKernel {

	//
	// Members
	//

	private KernelImpl		m_kernel;

	//
	// Constructor 
	// 

	public SafeManagerKernel(KernelImpl kernel) {
		super(kernel);

		// Kept here as well because the superclass field is private and gives this class no access
		// to the kernel.
		m_kernel = kernel;
	}

	//
	// Instance methods
	//

	public ServiceKernel getServiceKernel() {
		// Each accessor returns whatever the kernel returns, with no proxy applied here; getAgent,
		// for example, returns the kernel's MBeanServer itself.
		return m_kernel.getServiceKernel();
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

	public ClassLoader getClassLoader() {
		return m_kernel.getClassLoader();
	}

	public ConfigurationManager getConfigurationManager() {
		return m_kernel.getConfigurationManager();
	}

	public AccessManager getAccessManager() {
		return m_kernel.getAccessManager();
	}

	public LogHandler getLogHandler() {
		return m_kernel.getLogHandler();
	}

	public PackageManager getPackageManager() {
		return m_kernel.getPackageManager();
	}

	public DependencyManager getDependencyManager() {
		return m_kernel.getDependencyManager();
	}

	public URL getDeploymentURL() {
		return m_kernel.getDeploymentURL();
	}

}
