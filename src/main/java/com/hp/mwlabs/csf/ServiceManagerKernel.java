/*
 * Declares the accessors a service manager kernel offers beyond the base service kernel:
 * deployment URL, enclosing service kernel, management agent, service and manager naming
 * registries, class loader, and the configuration, log, package, dependency and access managers.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogHandler;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ServiceKernel;

import java.net.URL;

import javax.management.MBeanServer;
import javax.naming.event.EventDirContext;

public interface ServiceManagerKernel extends ServiceKernel
{
	URL getDeploymentURL() ;
	
	ServiceKernel getServiceKernel() ;

	MBeanServer getAgent() ;
	
	EventDirContext getServiceRegistry() ;
	
	EventDirContext getManagerRegistry() ;

	ClassLoader getClassLoader() ;

	ConfigurationManager getConfigurationManager() ;

	LogHandler getLogHandler() ;

	PackageManager getPackageManager() ;
	
	DependencyManager getDependencyManager() ;

	AccessManager getAccessManager() ;
}
